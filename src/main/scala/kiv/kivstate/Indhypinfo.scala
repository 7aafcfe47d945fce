package kiv.kivstate

import kiv.util.KivType

/**
 * Kind of induction hypothesis a goal carries (Noethindhypinfo, Structindhypinfo,
 * Vdindhypinfo, Dummyindhypinfo).
 */
abstract class Indhypinfo extends KivType
