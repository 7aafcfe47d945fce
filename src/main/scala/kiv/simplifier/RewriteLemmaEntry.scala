/*
 * Holds one rewrite lemma: its sequent, its source names and its boolean flags, ordered only by
 * specification, instance and lemma name.
 */
package kiv.simplifier

import kiv.proof._
import kiv.util.KivType

case class RewriteLemmaEntry(specname : String,
                             instname : String,
                             lemmaname : String,
                             seq : Seq,
                             acirulep : Boolean,
                             assocrulep : Boolean,
                             commrulep : Boolean,
                             idrulep : Boolean,
                             lowpriop : Boolean,
                             righttoleftp : Boolean) extends KivType with Ordered[RewriteLemmaEntry] {
  def compare(that: RewriteLemmaEntry): Int =
    // Tuples compare lexicographically: specname first, then instname, then lemmaname. Seq and the
    // flags are ignored, so entries that differ only there compare as 0 while staying unequal as
    // case classes.
    implicitly[Ordering[(String, String, String)]].compare((specname, instname, lemmaname),
                                                            (that.specname, that.instname, that.lemmaname))
}
