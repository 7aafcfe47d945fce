package kiv.spec

import kiv.util.KivType

/**
 * An option of a data ASM (the objects and GhostMovers in kiv.spec.DataASMOptions).
 */
abstract class DataASMOption extends KivType with ApplyMappingDataASMOption with ApplyMorphismDataASMOption
