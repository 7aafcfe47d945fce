package kiv.dataasm

import kiv.spec._

/**
 * Represents the renaming applied in a data ASM renaming specification:
 * the old and new name of the data ASM together with the morphism used.
 */
case class DataASMRenaming(oldName: Symbol, newName: Symbol, morphism: Morphism)
