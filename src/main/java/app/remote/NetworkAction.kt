package app.remote

/** What a network change asks of the relay; PairingRepository.handleNetworkAction reads the ordinal. */
internal enum class NetworkAction { NONE, OFFLINE, ONLINE, RECONNECT }
