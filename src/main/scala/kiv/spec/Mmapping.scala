/*
 * Wraps a Mapping with its Spec and Xov list as an immutable Mapmorph case.
 */
package kiv.spec

import kiv.expr.Xov

case class Mmapping(mmapping : Mapping, gspec : Spec, mavars : List[Xov]) extends Mapmorph
