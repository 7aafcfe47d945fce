/*
 * Pairs operation declarations with label-ranged assertions; printing is handed to
 * prep_opdeclswithassertions.
 */
package kiv.prog

import kiv.spec.LabelRangedAssertions0
import kiv.util._
import kiv.printer.{Prepenv, Prepobj}

case class
OpdeclsWithAssertions(opdeclarationlist: List[Opdeclaration0],
                      labassertions: List[LabelRangedAssertions0]) extends KivType 
{
        override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_opdeclswithassertions(container, pos, this)
}
