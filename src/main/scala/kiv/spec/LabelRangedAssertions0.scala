package kiv.spec

import scala.language.postfixOps

import kiv.prog._
import kiv.util._

case class LabelRangedAssertions0(specname : String, instname : String, var labelrangelist : List[LabelRange], assertions : List[Assertion]) 
        extends KivType {

   /* Returns the LabelVars that match the label range. */
   def matchedlabelvars(labvarlist : List[LabelVars1]) : List[LabelVars1] = {
      val labvarlist_spec = labvarlist filter (_.specname == specname)
      val labvarlist_spec_l = labvarlist_spec map (_.label)
      // Ranges are checked only against this specification's labels, before any matching.
      labelrangelist foreach (_ `checkLabelRange` labvarlist_spec_l)

      // Overlapping ranges can match a label twice; distinct drops repeats, and the filter keeps
      // the input order.
      val matchedlabs = labelrangelist flatMap (_ `matchedlabels` labvarlist_spec_l) distinct;
      labvarlist_spec filter (x => matchedlabs contains x.label)
   }

   /* Returns true if instead of the assertions with this label, the 
    * cutassertion has to be used. */
   def containsCutassertAt(label : String) : Boolean = containsCutassertAt(List(label))

   /**
    * Needs both a range matching some label and any cut assertion.
    */
   def containsCutassertAt(labels : List[String]) : Boolean =
      (labelrangelist exists (_.matchedlabels(labels).nonEmpty)) && (assertions exists (_.anycutassertp))

   /* Prefix functions. */
   def matchesPrefix(prefix : String) : Boolean = labelrangelist exists (_.matchesPrefix(prefix))
}
