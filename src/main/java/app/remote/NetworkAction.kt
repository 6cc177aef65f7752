package app.remote

/** What a network change asks of the relay; read by PairingRepository.handleNetworkAction. */
internal enum class NetworkAction { NONE, OFFLINE, ONLINE, RECONNECT }
