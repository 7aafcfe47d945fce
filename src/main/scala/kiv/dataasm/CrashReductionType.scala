package kiv.dataasm

import kiv.util.KivType

/**
 * The kind of a crash reduction: CrashAtomic, CrashNeutral, CrashIntroducible or CrashRetractable.
 */
abstract class CrashReductionType extends KivType
