package app.remote

/** Holds whether the default network is available ([online]), as the connectivity callback last said. */
class NetworkMonitor {
    var online = false
}
