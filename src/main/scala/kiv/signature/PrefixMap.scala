package kiv.signature

import scala.collection.mutable

import kiv.expr._

/**
 * The names in use when new variables are made: the pattern variables pats (which give a
 * variable of each type to name new variables after) and the forbidden variables forbs. Every
 * variable made with this map (DefNewSig.new_xov) is added, so later ones get other names.
 */
class PrefixMap(val pats: List[Xov], val forbs: List[Xov]) {
  private val usednames = mutable.HashSet[String]()
  private val madevars = mutable.ListBuffer[Xov]()
  usednames ++= pats.map(_.xovsym.name)
  usednames ++= forbs.map(_.xovsym.name)

  /** Whether the name is taken by a pattern, a forbidden or an already made variable. */
  def usedp(name: String): Boolean = usednames.contains(name)

  /** Records a variable made with this map. */
  def add(x: Xov): Unit = { usednames += x.xovsym.name; madevars += x }

  /** A pattern variable of type ty with the flexibility flexp, if there is one. */
  def get_var_of_type(ty: Type, flexp: Boolean): Option[Xov] =
    pats.find(x => x.typ == ty && x.flexiblep == flexp)

  /** A copy with its own set of used names. */
  def copy: PrefixMap = {
    val pm = new PrefixMap(pats, forbs)
    pm.usednames ++= usednames
    pm.madevars ++= madevars
    pm
  }
}
