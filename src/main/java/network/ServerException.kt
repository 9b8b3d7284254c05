package network

/** The support API answered with an error status. */
class ServerException(val code: Int, message: String) : Exception(message)
