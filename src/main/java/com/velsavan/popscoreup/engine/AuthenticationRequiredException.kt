package com.velsavan.popscoreup.engine

import java.io.IOException

/** Signals that the user has to authenticate again. */
class AuthenticationRequiredException(message: String) : IOException(message)
