/*
 * Describes, as a sealed family of immutable cases, what kind of goal a proof belongs to: a lemma,
 * several local lemma variants, specification lemmas, or the main goal. Each case overrides
 * exactly one predicate flag, exposes its fields through the base class's named accessors, and
 * maps itself to a Goaltype through goaltype. Callers test a predicate before reading an accessor,
 * because the base accessors throw. rename_lemmas rebuilds the cases that carry a lemma name in
 * thelemmagtinfo and returns every other case as it is.
 */
package kiv.proof

import kiv.expr._
import kiv.prog.Procdecl
import kiv.spec.Gen

import kiv.util._
import kiv.instantiation._

sealed abstract class Goaltypeinfo extends KivType {

  /**
   * Each predicate defaults to false, and each subclass turns on only its own.
   * Localsimptypeinfowithfeature sets localsimptypeinfowithfeaturep, so it still answers false to
   * localsimptypeinfop.
   */
  def lemmagoaltypeinfop : Boolean = false
  def prooflemmagoaltypeinfop: Boolean = false
  def pllemmagoaltypeinfop: Boolean = false
  def speclemmagoaltypeinfop: Boolean = false
  def namedspeclemmagoaltypeinfop: Boolean = false
  def localsimptypeinfop: Boolean = false
  def localforwardtypeinfop: Boolean = false
  def localelimtypeinfop: Boolean = false
  def localdecltypeinfop: Boolean = false
  def localgentypeinfop: Boolean = false
  def locallessprdtypeinfop: Boolean = false
  def nogoaltypeinfop: Boolean = false

  def localsimptypeinfowithfeaturep: Boolean = false

  /**
   * An accessor is defined only in the cases that declare it as a constructor val. Any other case
   * throws a Typeerror naming its class, for example "Nogoaltypeinfo.thelempath undefined".
   */
  def thelempath : List[Int] = throw Typeerror(List(simpleClassName + ".thelempath undefined"))
  def pllemmagtiseq : Seq = throw Typeerror(List(simpleClassName + ".pllemmagtiseq undefined"))
  def pllemmagtisulist : Substlist = throw Typeerror(List(simpleClassName + ".pllemmagtisulist undefined"))
  def pllemmagtispec : String = throw Typeerror(List(simpleClassName + ".pllemmagtispec undefined"))
  def pllemmagtiinst : String = throw Typeerror(List(simpleClassName + ".pllemmagtiinst undefined"))
  def pllemmagtiname : String = throw Typeerror(List(simpleClassName + ".pllemmagtiname undefined"))
  def thespeclemmagtinfo : Seq = throw Typeerror(List(simpleClassName + ".thespeclemmagtinfo undefined"))
  def nspeclemgtspec : String = throw Typeerror(List(simpleClassName + ".nspeclemgtspec undefined"))
  def nspeclemgtlem : String = throw Typeerror(List(simpleClassName + ".nspeclemgtlem undefined"))
  def theusedpre : Expr = throw Typeerror(List(simpleClassName + ".theusedpre undefined"))
  def theuseddecl : Procdecl = throw Typeerror(List(simpleClassName + ".theuseddecl undefined"))
  def theusedgen : Gen = throw Typeerror(List(simpleClassName + ".theusedgen undefined"))
  def theusedlessprd : Op = throw Typeerror(List(simpleClassName + ".theusedlessprd undefined"))
  def thelemmagtinfo : String = throw Typeerror(List(simpleClassName + ".thelemmagtinfo undefined"))
  def thefeature : String = throw Typeerror(List(simpleClassName + ".thefeature undefined"))

  def goaltype : Goaltype
  /**
   * Looks up the name in thelemmagtinfo in the renaming, keeps the name if the key is missing, and
   * copies the other fields unchanged. For example, with renaming {"a" -> "b"},
   * Localgentypeinfo("a", g) becomes Localgentypeinfo("b", g), while Localgentypeinfo("c", g)
   * keeps "c". The map is only read, never changed. Because the class is sealed, the match covers
   * every case.
   */
  def rename_lemmas(renaming : scala.collection.mutable.HashMap[String, String]) : Goaltypeinfo = this match {
    case Lemmagoaltypeinfo(x) => Lemmagoaltypeinfo(renaming.getOrElse(x, x))
    case Localsimptypeinfo(x) => Localsimptypeinfo(renaming.getOrElse(x, x))
    case Localsimptypeinfowithfeature(x, f) => Localsimptypeinfowithfeature(renaming.getOrElse(x, x), f)
    case Localforwardtypeinfo(x) => Localforwardtypeinfo(renaming.getOrElse(x, x))
    case Localelimtypeinfo(x) => Localelimtypeinfo(renaming.getOrElse(x, x))
    case Localdeclarationtypeinfo(x, y, z) => Localdeclarationtypeinfo(renaming.getOrElse(x, x), y, z)
    case Localgentypeinfo(x, y) => Localgentypeinfo(renaming.getOrElse(x, x), y)
    case Locallessprdtypeinfo(x, y) => Locallessprdtypeinfo(renaming.getOrElse(x, x), y)
    // These cases are returned unchanged, including Pllemmagoaltypeinfo, whose pllemmagtiname is
    // not looked up.
    case Prooflemmagoaltypeinfo(_) => this
    case Pllemmagoaltypeinfo(s, u, p, i, n) => this
    case Speclemmagoaltypeinfo(_) => this
    case Namedspeclemmagoaltypeinfo(_, _) => this
    case Nogoaltypeinfo => this
  }

}

case class Lemmagoaltypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def lemmagoaltypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}

/**
 * Identifies the lemma by a list of integers rather than a name, so rename_lemmas leaves it as it
 * is.
 */
case class Prooflemmagoaltypeinfo(override val thelempath : List[Int]) extends Goaltypeinfo {
  override def prooflemmagoaltypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}

case class Localsimptypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def localsimptypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}
/**
 * Adds thefeature to the name and has its own flag rather than localsimptypeinfop, so a check for
 * localsimptypeinfop alone does not match it.
 */
case class Localsimptypeinfowithfeature(override val thelemmagtinfo : String, override val thefeature : String) extends Goaltypeinfo {
  override def localsimptypeinfowithfeaturep = true
  override def goaltype: Goaltype = Lemmagoaltype
}


case class Localforwardtypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def localforwardtypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}
case class Localelimtypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def localelimtypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}
/**
 * Only the name is renamed; theusedpre and theuseddecl are carried over as they are.
 */
case class Localdeclarationtypeinfo(override val thelemmagtinfo : String, override val theusedpre : Expr,
                                    override val theuseddecl : Procdecl) extends Goaltypeinfo {
  override def localdecltypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}
case class Localgentypeinfo(override val thelemmagtinfo : String, override val theusedgen : Gen) extends Goaltypeinfo {
  override def localgentypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}
case class Locallessprdtypeinfo(override val thelemmagtinfo : String, override val theusedlessprd : Op) extends Goaltypeinfo {
  override def locallessprdtypeinfop = true
  override def goaltype: Goaltype = Lemmagoaltype
}
/**
 * Groups five fields under Speclemmagoaltype, not Lemmagoaltype, and is left out of renaming.
 */
case class Pllemmagoaltypeinfo(override val pllemmagtiseq : Seq, override val pllemmagtisulist : Substlist,
                               override val pllemmagtispec : String, override val pllemmagtiinst : String,
                               override val pllemmagtiname : String) extends Goaltypeinfo {
  override def pllemmagoaltypeinfop = true
  override def goaltype: Goaltype = Speclemmagoaltype
}

case class Speclemmagoaltypeinfo(override val thespeclemmagtinfo : Seq) extends Goaltypeinfo {
  override def speclemmagoaltypeinfop = true
  override def goaltype: Goaltype = Speclemmagoaltype
}
/**
 * Holds two names, read through nspeclemgtspec and nspeclemgtlem, neither of which is affected by
 * rename_lemmas.
 */
case class Namedspeclemmagoaltypeinfo(override val nspeclemgtspec : String, override val nspeclemgtlem : String) extends Goaltypeinfo {
  override def namedspeclemmagoaltypeinfop = true
  override def goaltype: Goaltype = Speclemmagoaltype
}

/**
 * The single case mapped to Maingoaltype, and every accessor throws on it.
 */
case object Nogoaltypeinfo extends Goaltypeinfo {
  /**
   * Returns the object itself, so Nogoaltypeinfo.Nogoaltypeinfo is the same singleton.
   */
  def Nogoaltypeinfo = this
  override def nogoaltypeinfop = true
  override def goaltype: Goaltype = Maingoaltype
}
