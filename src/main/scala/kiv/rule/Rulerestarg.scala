/*
 * Defines a closed set of argument shapes that a rule can carry, one case per shape, each holding
 * only its own payload fields. The abstract base gives every shape a false predicate and an
 * accessor that throws, and each case class turns on exactly one predicate and overrides only the
 * accessors for its fields. Callers are expected to test a predicate first and then read the
 * matching accessor, because reading any other accessor raises a Typeerror. Several accessors are
 * shared across cases, and Restarglist and Annotationrestarg hold further Rulerestarg values, so
 * arguments can nest.
 */
package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.proof.{Goalinfo, Goaltypeinfo, Tree}
import kiv.instantiation.Substlist
import kiv.util.{KivType, Typeerror}

/**
 * Sealed, so every direct subclass lives in this file and a match over the cases can be checked
 * for exhaustiveness by the compiler.
 */
abstract sealed class Rulerestarg extends KivType {
  /**
   * Each predicate answers for one exact case, not for having a field: Fmaposintintrestarg carries
   * a thefmaposrestarg, yet its fmaposrestargp stays false, so callers must test the specific
   * predicate for the shape they expect.
   */
  def annotationrestargp = false;
  def newinfosrestargp = false;
  def emptyrestargp = false;
  def fmaposrestargp = false;
  def fmaposintintrestargp = false;
  def fmaposfmarestargp = false
  def fmaposlistrestargp = false;
  def fmarestargp = false;
  def screstargp = false;
  def fmalistrestargp = false
  def cntexrestargp = false
  def namerestargp = false;
  def namesrestargp = false;
  def namesspeclemrestargp = false;
  def namesfmaposrestargp = false
  def ginfosrestargp = false;
  def ginfosspeclemrestargp = false
  def ginfosfmaposrestargp = false
  def termlistrestargp = false;
  def quantrestargp = false;
  def exprrestargp = false
  def dlsimprestargp = false;
  def asgrestargp = false;
  def asgrenrestargp = false;
  def callrestargp = false;
  def execrestargp = false
  def contractrestargp = false;
  def exlooprestargp = false;
  def lemrestargp = false;
  def prooflemrestargp = false;
  def speclemrestargp = false;
  def splitrestargp = false;
  def switchrestargp = false;
  def wkrestargp = false;
  def casedrestargp = false;
  def forwardinforestargp = false;
  def extforwardinforestargp = false;
  def simplifierrestargp = false;
  def restarglistp = false;
  def vdindrestargp = false;
  def plunfoldrestargp = false;

  /**
   * Accessors are declared as defs so case classes can override them with constructor vals; every
   * one not overridden throws a Typeerror naming the receiver's class and the accessor, e.g.
   * thenamerestarg on an Fmarestarg raises "Fmarestarg.thenamerestarg undefined".
   */
  def newseq : Tree = throw Typeerror(List(this.simpleClassName + ".newseq undefined"));
  def rulerestarg : Rulerestarg = throw Typeerror(List(this.simpleClassName + ".rulerestarg undefined"))
  def rulename : String = throw Typeerror(List(this.simpleClassName + ".rulename undefined"));
  def newrainfos : List[Goalinfo] = throw Typeerror(List(this.simpleClassName + ".newrainfos undefined"));
  def plbelowrestarg : Int = throw Typeerror(List(this.simpleClassName + ".plbelowrestarg undefined"))
  def stepbelowrestarg : Int = throw Typeerror(List(this.simpleClassName + ".stepbelowrestarg undefined"))
  def thefmaposlistrestarg : List[Fmapos] = throw Typeerror(List(this.simpleClassName + ".thefmaposlistrestarg undefined"));
  def thefmarestarg : Expr = throw Typeerror(List(this.simpleClassName + ".thefmarestarg undefined"));
  def thefmalistrestarg : List[Expr] = throw Typeerror(List(this.simpleClassName + ".thefmalistrestarg undefined"));
  /**
   * Each formula is paired with a Boolean; only Cntexrestarg supplies this list.
   */
  def thefmaboollistrestarg : List[(Expr,Boolean)] = throw Typeerror(List(this.simpleClassName + ".thefmaboollistrestarg undefined"));
  def thenamerestarg : String = throw Typeerror(List(this.simpleClassName + ".thenamerestarg undefined"));
  def thetermlistrestarg : List[Expr] = throw Typeerror(List(this.simpleClassName + ".thetermlistrestarg undefined"));
  def thequantrestarg : Quantinput = throw Typeerror(List(this.simpleClassName + ".thequantrestarg undefined"));
  def theexprrestarg : Expr = throw Typeerror(List(this.simpleClassName + ".theexprrestarg undefined"));
  def dlsimpinfos : List[Goalinfo] = throw Typeerror(List(this.simpleClassName + ".dlsimpinfos undefined"));
  def theasgrest : Boolean = throw Typeerror(List(this.simpleClassName + ".theasgrest undefined"));
  /**
   * Shared by nine cases, among them Quantrestarg, Asgrestarg, Asgrenrestarg and
   * Annotationrestarg, so code that only needs a position can read it without knowing which of
   * those cases it has.
   */
  def thefmaposrestarg : Fmapos = throw Typeerror(List(this.simpleClassName + ".thefmaposrestarg undefined"));
  /**
   * A pair of Xov lists, read only from Asgrenrestarg.
   */
  def theasgrestrenaming : (List[Xov],List[Xov]) = throw Typeerror(List(this.simpleClassName + ".theasgrestrenaming undefined"));
  def reccallrest : Boolean = throw Typeerror(List(this.simpleClassName + ".reccallrest undefined"))
  def valcallrest : List[Expr] = throw Typeerror(List(this.simpleClassName + ".valcallrest undefined"))
  def theexecrest : Boolean = throw Typeerror(List(this.simpleClassName + ".theexecrest undefined"));
  def thecontractrest : Int = throw Typeerror(List(this.simpleClassName + ".thecontractrest undefined"));
  def theexlooprest : Boolean = throw Typeerror(List(this.simpleClassName + ".theexlooprest undefined"));
  def thelemrest : String = throw Typeerror(List(this.simpleClassName + ".thelemrest undefined"));
  def thelempath : List[Int] = throw Typeerror(List(this.simpleClassName + ".thelempath undefined"));
  def thelemtermlist : List[Expr] = throw Typeerror(List(this.simpleClassName + ".thelemtermlist undefined"));
  def thespeclemrestarg : Goaltypeinfo = throw Typeerror(List(this.simpleClassName + ".thespeclemrestarg undefined"));
  def thesplitrest : Boolean =  throw Typeerror(List(this.simpleClassName + ".thesplitrest undefined"));
  def theswitchrest : Int = throw Typeerror(List(this.simpleClassName + ".theswitchrest undefined"));
  /**
   * Screstarg exposes its position here rather than through thefmaposrestarg, so thefmaposrestarg
   * on an Screstarg throws.
   */
  def scargpos : Fmapos = throw Typeerror(List(this.simpleClassName + ".scargpos undefined"));
  def scargrec : Boolean = throw Typeerror(List(this.simpleClassName + ".scargrec undefined"));
  def scargval : List[Expr] = throw Typeerror(List(this.simpleClassName + ".scargval undefined"));
  def thewkrest : List[Int] = throw Typeerror(List(this.simpleClassName + ".thewkrest undefined"));
  /**
   * Casedrestarg likewise keeps its position under its own accessor, separate from
   * thefmaposrestarg.
   */
  def casedrestpos : Fmapos = throw Typeerror(List(this.simpleClassName + ".casedrestpos undefined"));
  def casedrestints : List[Int] = throw Typeerror(List(this.simpleClassName + ".casedrestints undefined"));
  def thenamesrestarg : List[String] = throw Typeerror(List(this.simpleClassName + ".thenamesrestarg undefined"));
  def theginfosrestarg : List[Goalinfo] = throw Typeerror(List(this.simpleClassName + ".theginfosrestarg undefined"));
  def thefwdfmasrestarg : List[Expr] = throw Typeerror(List(this.simpleClassName + ".thefwdfmasrestarg undefined"));
  def thegoalinfo : Goalinfo = throw Typeerror(List(this.simpleClassName + ".thegoalinfo undefined"));
  /**
   * Lets a Restarglist hold other Rulerestarg values, including further Restarglists.
   */
  def therestarglist : List[Rulerestarg] = throw Typeerror(List(this.simpleClassName + ".therestarglist undefined"));
  def therulerestarg : Anyrule = throw Typeerror(List(this.simpleClassName + ".therulerestarg undefined"));
  def thevdindrestpath : List[Int] = throw Typeerror(List(this.simpleClassName + ".thevdindrestpath undefined"));
  def thevdindrestindhyp : Expr = throw Typeerror(List(this.simpleClassName + ".thevdindrestindhyp undefined"));
  def thevdindsubstlist : Substlist = throw Typeerror(List(this.simpleClassName + ".thevdindsubstlist undefined"));
  def unfoldedexpr : Expr = throw Typeerror(List(this.simpleClassName + ".unfoldedexpr undefined"));
  def ruletree : Tree = throw Typeerror(List(this.simpleClassName + ".ruletree undefined"));
}

/**
 * Holds a single Fmapos and is the only case for which fmaposrestargp is true.
 */
case class Fmaposrestarg(override val thefmaposrestarg : Fmapos) extends Rulerestarg {
  override def fmaposrestargp = true;
}
/**
 * Adds two Ints to a position, read through plbelowrestarg and stepbelowrestarg.
 */
case class Fmaposintintrestarg(override val thefmaposrestarg : Fmapos,
override val plbelowrestarg : Int,
override val stepbelowrestarg : Int) extends Rulerestarg {
  override def fmaposintintrestargp = true;
}
case class Fmaposfmarestarg(override val thefmaposrestarg : Fmapos,
override val thefmarestarg : Expr) extends Rulerestarg {
  override def fmaposfmarestargp = true;
}
case class Fmaposlistrestarg(override val thefmaposlistrestarg : List[Fmapos]) extends Rulerestarg {
  override def fmaposlistrestargp = true;
}
case class Fmarestarg(override val thefmarestarg : Expr) extends Rulerestarg {
  override def fmarestargp = true;
}
case class Fmalistrestarg(override val thefmalistrestarg : List[Expr]) extends Rulerestarg {
  override def fmalistrestargp = true;
}
case class Cntexrestarg(override val thefmaboollistrestarg : List[(Expr,Boolean)]) extends Rulerestarg {
  override def cntexrestargp = true;
}
/**
 * Three fields read through the sc-prefixed accessors; scargval may be any list, including empty.
 */
case class Screstarg(override val scargpos : Fmapos,
override val scargrec : Boolean,
override val scargval : List[Expr]) extends Rulerestarg {
  override def screstargp = true;
}
case class Namerestarg(override val thenamerestarg : String) extends Rulerestarg {
  override def namerestargp = true;
}
case class Namesrestarg(override val thenamesrestarg : List[String]) extends Rulerestarg {
  override def namesrestargp = true;
}
/**
 * Shares thenamesrestarg with Namesrestarg and thespeclemrestarg with Speclemrestarg, but only
 * namesspeclemrestargp is true for it.
 */
case class Namesspeclemrestarg(override val thenamesrestarg : List[String],
override val thespeclemrestarg :Goaltypeinfo) extends Rulerestarg {
  override def namesspeclemrestargp = true;
} 
/**
 * Combines a name list with a position; callers testing namesrestargp or fmaposrestargp will not
 * match it.
 */
case class Namesfmaposrestarg(override val thenamesrestarg : List[String],
override val thefmaposrestarg : Fmapos) extends Rulerestarg {
  override def namesfmaposrestargp = true;
}
case class Ginfosrestarg(override val theginfosrestarg : List[Goalinfo]) extends Rulerestarg {
  override def ginfosrestargp = true;
} 
/**
 * Shares theginfosrestarg with Ginfosrestarg while adding a Goaltypeinfo.
 */
case class Ginfosspeclemrestarg(override val theginfosrestarg : List[Goalinfo],
override val thespeclemrestarg :Goaltypeinfo) extends Rulerestarg {
  override def ginfosspeclemrestargp = true;
} 
case class Ginfosfmaposrestarg(override val theginfosrestarg : List[Goalinfo],
override val thefmaposrestarg : Fmapos) extends Rulerestarg {
  override def ginfosfmaposrestargp = true;
}
case class Termlistrestarg(override val thetermlistrestarg : List[Expr]) extends Rulerestarg {
  override def termlistrestargp = true;
}
/**
 * Pairs a position with a Quantinput, so thefmaposrestarg works here while fmaposrestargp stays
 * false.
 */
case class Quantrestarg(override val thefmaposrestarg : Fmapos,
override val thequantrestarg : Quantinput) extends Rulerestarg {
  override def quantrestargp = true;
}
case class Exprrestarg(override val theexprrestarg : Expr) extends Rulerestarg {
  override def exprrestargp = true;
}
/**
 * Carries Goalinfos under dlsimpinfos, not theginfosrestarg, so theginfosrestarg on this case
 * throws.
 */
case class Dlsimprestarg(override val dlsimpinfos : List[Goalinfo]) extends Rulerestarg {
  override def dlsimprestargp = true;
}
case class Asgrestarg(override val thefmaposrestarg : Fmapos,
override val theasgrest : Boolean) extends Rulerestarg {
  override def asgrestargp = true;
}
/**
 * Same position field as Asgrestarg, but with a renaming pair in place of the Boolean.
 */
case class Asgrenrestarg(override val thefmaposrestarg : Fmapos,
override val theasgrestrenaming : (List[Xov],List[Xov])) extends Rulerestarg {
  override def asgrenrestargp = true;
}
case class Callrestarg(override val reccallrest : Boolean,
override val valcallrest : List[Expr]) extends Rulerestarg {
  override def callrestargp = true;
}
case class Execrestarg(override val theexecrest : Boolean) extends Rulerestarg {
  override def execrestargp = true;
}
case class Contractrestarg(override val thecontractrest : Int) extends Rulerestarg {
  override def contractrestargp = true;
}
/**
 * Lemrestarg and Prooflemrestarg share thelemtermlist; the first carries a String under
 * thelemrest, the second an Int list under thelempath.
 */
case class Lemrestarg(override val thelemrest : String,
override val thelemtermlist : List[Expr]) extends Rulerestarg {
  override def lemrestargp = true;
}
case class Prooflemrestarg(override val thelempath : List[Int],
override val thelemtermlist : List[Expr]) extends Rulerestarg {
  override def prooflemrestargp = true;
}
case class Speclemrestarg(override val thespeclemrestarg :Goaltypeinfo) extends Rulerestarg {
  override def speclemrestargp = true;
}
case class Splitrestarg(override val thesplitrest : Boolean) extends Rulerestarg {
  override def splitrestargp = true;
}
case class Switchrestarg(override val theswitchrest : Int) extends Rulerestarg {
  override def switchrestargp = true;
}
/**
 * An Int list read through thewkrest; an empty list is accepted without checks.
 */
case class Wkrestarg(override val thewkrest : List[Int]) extends Rulerestarg {
  override def wkrestargp = true;
}
case class Casedrestarg(override val casedrestpos : Fmapos,
override val casedrestints : List[Int]) extends Rulerestarg {
  override def casedrestargp = true;
}
/**
 * Names with formulas; Extforwardinforestarg below adds a Goalinfo to the same two fields.
 */
case class Forwardinforestarg(override val thenamesrestarg : List[String],
override val thefwdfmasrestarg : List[Expr]) extends Rulerestarg {
  override def forwardinforestargp = true;
}
case class Extforwardinforestarg(override val thenamesrestarg : List[String],
				 override val thefwdfmasrestarg : List[Expr],
				 override val thegoalinfo : Goalinfo) extends Rulerestarg {
  override def extforwardinforestargp = true;
}

/**
 * Shares thefwdfmasrestarg and thegoalinfo with Extforwardinforestarg but holds Goalinfos where
 * that case holds names, so thenamesrestarg throws here.
 */
case class Simplifierrestarg(override val theginfosrestarg : List[Goalinfo],
override val thefwdfmasrestarg : List[Expr],
override val thegoalinfo : Goalinfo) extends Rulerestarg {
  override def simplifierrestargp = true;
}
/**
 * Nests other arguments in order; an empty list is a valid value.
 */
case class Restarglist(override val therestarglist : List[Rulerestarg]) extends Rulerestarg {
  override def restarglistp = true;
}
/**
 * Wraps another Rulerestarg together with a name, a position and a Tree, making it one of the two
 * recursive cases; as a case class its equality compares all four fields, including the tree.
 */
case class Annotationrestarg(override val rulename : String,
override val rulerestarg : Rulerestarg,
override val thefmaposrestarg : Fmapos,
override val ruletree : Tree) extends Rulerestarg {
  override def annotationrestargp = true;
}
/**
 * The only case that overrides newrainfos.
 */
case class Newinfosrestarg(override val newrainfos : List[Goalinfo]) extends Rulerestarg {
  override def newinfosrestargp = true;
}
/**
 * A single shared instance, so every empty argument is the same object, and newinfosrestargp,
 * restarglistp and the other predicates are all false for it.
 */
case object Emptyrestarg extends Rulerestarg {
  /**
   * Returns the object itself, so code reached through a value of this type can name the singleton
   * without the package path.
   */
  def Emptyrestarg : kiv.rule.Emptyrestarg.type = this
  override def emptyrestargp = true;
}
/**
 * Three fields: an Int list, an Expr and a Substlist, read through the vdind-prefixed accessors.
 */
case class Vdindrestarg(override val thevdindrestpath : List[Int],
			override val thevdindrestindhyp : Expr,
			override val thevdindsubstlist : Substlist) extends Rulerestarg {
  override def vdindrestargp = true;
}
/**
 * Shares theginfosrestarg with the Ginfos cases while ginfosrestargp stays false; the unfolded
 * Expr is read through unfoldedexpr.
 */
case class PLUnfoldrestarg(override val unfoldedexpr : Expr,
			   override val theginfosrestarg : List[Goalinfo]) extends Rulerestarg {
  override def plunfoldrestargp = true;
}
