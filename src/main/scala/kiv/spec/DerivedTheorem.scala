package kiv.spec

import kiv.util.KivType

/**
 * A theorem of a data ASM that is derived from (proved with) other theorems of the spec, named in
 * dependencies.
 */
case class DerivedTheorem(theorem: Theorem, dependencies: List[String]) extends KivType
