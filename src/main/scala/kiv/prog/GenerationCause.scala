package kiv.prog

import kiv.util.KivType

/**
 * Why an operation was generated rather than written by the user (see GeneratedOperation).
 */
abstract class GenerationCause extends KivType
