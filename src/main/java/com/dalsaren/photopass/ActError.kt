package com.dalsaren.photopass

/** A refusal from the licence server; the message is the server's own and is shown to the user. */
class ActError(message: String) : Exception(message)
