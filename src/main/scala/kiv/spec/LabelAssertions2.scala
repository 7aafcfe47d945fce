/*
 * Pairs a specification's procedure label with its list of assertions.
 */
package kiv.spec

import kiv.prog._
import kiv.util._

case class LabelAssertions2(specname : String, proc : Proc, label : String, assertions : List[Assertion]) extends KivType
