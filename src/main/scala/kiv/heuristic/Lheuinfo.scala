/*
 * Defines a sealed family of immutable heuristic info records, each case class carrying one kind
 * of payload for proof search. The base class gives every ...p predicate the value false and makes
 * every payload accessor throw. Most case classes override exactly one predicate and expose their
 * fields by overriding the matching accessors, so callers test the predicate before reading.
 * pp_local_heuinfo renders any record by matching on its case. The companion Lreplayheuinfo
 * supplies a loader that rebuilds replay info from a five-slot array.
 */
package kiv.heuristic

import kiv.expr.{Expr, Xov}
import kiv.prog.Prog
import kiv.proof._
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism
import kiv.instantiation.Substlist
import TreeConstrs.mkvtree
import kiv.util.{KivType, Typeerror}
import kiv.printer.Prettyprint

sealed abstract class Lheuinfo() extends KivType {

  /**
   * Type tests: each defaults to false and is overridden as true only by the case class it names;
   * Lweaksimpinfo and Oldstatevarsinfo override none, so every test is false on them.
   */
  def lreplayheuinfop = false
  def lmodspecheuinfop = false
  def lquantinfop = false
  def lvdindinfop = false
  def lsimpheuinfop = false
  def lstatisticp = false
  def lcutinfop = false
  def lcntexinfop = false
  def lrewriteinfop = false
  def lgoalvalueinfop = false
  def linductioninfop = false
  def lplsimplifyinfop = false
  def lnameheuinfop = false
  def lunwindheuinfop = false

  /**
   * Each accessor fails with a Typeerror naming the runtime class, e.g. "Lcutinfo.lreplaytree
   * undefined", unless the case class overrides it with a constructor field; check lreplayheuinfop
   * first.
   */
  def lreplaytree : Tree = throw Typeerror(this.simpleClassName + ".lreplaytree undefined" :: Nil);
  def lreplaytreepath : Treepath = throw Typeerror(this.simpleClassName + ".lreplaytreepath undefined" :: Nil);
  def lreplaygoalinfos : List[Goalinfo] = throw Typeerror(this.simpleClassName + ".lreplaygoalinfos undefined" :: Nil);

  def lreplayalmostequal : Boolean = throw Typeerror(this.simpleClassName + ".lreplayalmostequal undefined" :: Nil);

  def lreplayoptren : Option[(List[Xov], List[Xov])] = throw Typeerror(this.simpleClassName + ".lreplayoptren undefined" :: Nil);
  def lreplayoptmorphism : Option[Morphism] = throw Typeerror(this.simpleClassName + ".lreplayoptmorphism undefined" :: Nil);

  def lmodspecentries : List[PatternEntry] = throw Typeerror(this.simpleClassName + ".lmodspecentries undefined" :: Nil);

  //Info about the quantifiers in the goal's succeedent or inlist direction
  def thelquantinfo : List[(Expr, List[List[Expr]])] = throw Typeerror(this.simpleClassName + ".thelquantinfo undefined" :: Nil);

  /**
   * Overridden only by Lvdindinfo, whose constructor argument it returns unchanged.
   */
  def thelvdindinfo : List[(List[Int],List[(Expr,Substlist)])] =
    throw Typeerror(this.simpleClassName + ".thelvdindinfo undefined" :: Nil);

  //bool for the info if a sequent has been simplified if simp has been applied
  //second: pred
  def thesimpheuinfo : Boolean = throw Typeerror(this.simpleClassName + ".thesimpheuinfo undefined" :: Nil);
  def thepredtestheuinfo : Boolean = throw Typeerror(this.simpleClassName + ".thepredtestheuinfo undefined" :: Nil);
  /**
   * The setters return a new record rather than mutating; only Lsimpheuinfo overrides them, so
   * calling them on any other case throws.
   */
  def setThesimpheuinfo(x : Boolean) : Lheuinfo  = throw Typeerror(this.simpleClassName + ".setThesimpheuinfo undefined" :: Nil);
  def setThepredtestheuinfo(x : Boolean) : Lheuinfo  = throw Typeerror(this.simpleClassName + ".setThepredtestheuinfo undefined" :: Nil);

  def thestatisticinfo : List[(String,Statisticinfo)] = throw Typeerror(this.simpleClassName + ".thestatisticinfo undefined" :: Nil);


  //list of formulas used for cutting
  def cutfmalist : List[Expr] =
    throw Typeerror(this.simpleClassName + ".cutfmalist undefined" :: Nil);

  def cutvarlist : List[(Xov, List[Expr])] =
    throw Typeerror(this.simpleClassName + ".cutvarlist undefined" :: Nil);
  

  /**
   * localused and specused are overridden together by Lrewriteinfo, which holds both lists.
   */
  def localused : List[Rulearg] =
    throw Typeerror(this.simpleClassName + ".localused undefined" :: Nil);

   def specused : List[Rulearg] =
     throw Typeerror(this.simpleClassName + ".specused undefined" :: Nil);

  def thegoalvalue : Int =
    throw Typeerror(this.simpleClassName + ".thegoalvalue undefined" :: Nil);

  /**
   * Overridden only by Linductioninfo.
   */
  def theflag : Boolean =
    throw Typeerror(this.simpleClassName + ".theflag undefined" :: Nil);

  def lplsimpusedrules : List[Csimprule]  =
    throw Typeerror(this.simpleClassName + ".lplsimpusedrules undefined" :: Nil);

  /**
   * The lplsimp accessors and weakresultp all come from Lplsimplifyinfo's seven constructor
   * fields.
   */
  def lplsimpconcl : Seq =
    throw Typeerror(this.simpleClassName + ".lplsimpconcl undefined" :: Nil);

  def lplsimpprems : List[Seq] =
    throw Typeerror(this.simpleClassName + ".lplsimpprems undefined" :: Nil);

  def lplsimpforwarded : List[Expr]  =
    throw Typeerror(this.simpleClassName + ".lplsimpforwarded undefined" :: Nil);

  def lplsimpgoalinfo : Goalinfo =
    throw Typeerror(this.simpleClassName + ".lplsimpgoalinfo undefined" :: Nil);

  def lplsimpdropeqs : List[Expr] =
    throw Typeerror(this.simpleClassName + ".lplsimpdropeqs undefined" :: Nil);

  def weakresultp : Boolean =
    throw Typeerror(this.simpleClassName + ".weakresultp undefined" :: Nil);

  def thelname : String =
    throw Typeerror(this.simpleClassName + ".thelname undefined" :: Nil);

  def oldstatevars : List[Xov] =
    throw Typeerror(this.simpleClassName + ".oldstatevars undefined" :: Nil);

  def rulenameproglist : List[(String, Prog)] = 
    throw Typeerror(this.simpleClassName + ".rulenameproglist undefined" :: Nil);



   //pretty printing


  def pp_local_heuinfo(heu_name : String) : String = {
    // The match covers all sixteen case classes, so a new subclass needs a branch here or it
    // raises a MatchError. The replay tree and several larger payloads are shown only as fixed
    // placeholder text.
    val pp_heu = this match {
    // The format strings use Lisp-style directives: ~A inserts an argument, ~% a newline, and
    // ~{...~} repeats its body for each list element.
    case Lreplayheuinfo0(ptree, _, _, _, _, _) => Prettyprint.lformat(" some replayed tree ...~%", List() : _*)
    case Lmodspecheuinfo(heus) => Prettyprint.xformat("~%~{~A~%~}", heus)
    case Lquantinfo(heus) => Prettyprint.xformat(" ~{~A~%~}", heus)
    case Lsimpheuinfo(e,f) => Prettyprint.lformat("simp: ~A and pred: ~A", e, f)
    case Lstatistic(numbers) => Prettyprint.xformat("~%~{~A~%~}", numbers)
    // ~5T moves to column 5, so each cut formula is printed indented on its own line.
    case Lcutinfo(fmalist) => Prettyprint.xformat("~%~{~5T~A~%~}", fmalist)
    case Lgoalvalueinfo(x) => Prettyprint.xformat("~A", x)
    case Linductioninfo(flag) => Prettyprint.lformat("~A", flag)
    case Lplsimplifyinfo(info, concl, premises, forwarded, goalinfo, dropeqs, weakresult) =>
      "Some Lplsimplifyinfo"
    case Lunwindinfo(proglist) => "Some Lunwindinfo"
    case Lrewriteinfo(recopt, sysopt) => "Some Lrewriteinfo"
    case Lnameheuinfo(s) => s
    case Lvdindinfo(vdpaths) => "Some Lvdindinfo"
    case Lcntexinfo(x) => "Some Lcntextinfo"
    case Lweaksimpinfo(_, _) => "Obsolete Lweaksimpinfo"
    case Oldstatevarsinfo(oldstatevars) =>
      // sort them, group them by ten and pp them
      val sortedgroupedsvs = oldstatevars.sortBy(_.xovsym.name).grouped(10).toList
      // For example, 23 state variables sorted by name become groups of 10, 10 and 3. Each group
      // is joined with commas, and ~^ drops the separator after the last item, so groups end in a
      // comma and newline except the final one.
      Prettyprint.xformat("~{~A~^,~%~}", sortedgroupedsvs.map(rest=> Prettyprint.xformat("~{~A~^,~}", (rest : List[Expr] ))))
    }
    // Result shape is "name:payload" followed by a newline; heu_name is the caller's label, not
    // derived from the record.
    Prettyprint.lformat("~A:~A~%", heu_name, pp_heu)
  }

  /**
   * Valid only on an Lplsimplifyinfo, because every other case throws from lplsimpconcl. It
   * rebuilds a tree from the stored conclusion and premises, labelled "simplifier", and returns it
   * with used rules, goal info, forwarded formulas and dropped equations in that order.
   */
  def lplsimpinfo_to_pl_simplify_result = (mkvtree(lplsimpconcl, lplsimpprems, Text("simplifier")),
					   lplsimpusedrules, lplsimpgoalinfo, lplsimpforwarded, lplsimpdropeqs)

}

object Lreplayheuinfo {
  /**
   * Returns the slot count of the stored layout paired with a converter from that raw array to a
   * record; the 5 matches the indices 0 to 4 read below.
   */
  def convertLoad(): (Int, Array[Any] => Any) = {
    // old Lreplayheuinfo
    val aarray_update_5 = (x : Array[Any]) => {
      // Slots are cast positionally: tree, path, goal infos, optional renaming, almost-equal flag.
      // A wrong element type fails with ClassCastException.
      val lreplaytree = x(0).asInstanceOf[Tree]
      val lreplaytreepath = x(1).asInstanceOf[Treepath]
      val lreplaygoalinfos = x(2).asInstanceOf[List[Goalinfo]]
      val lreplayoptren = x(3).asInstanceOf[Option[(List[Xov], List[Xov])]]
      val lreplayalmostequal = x(4).asInstanceOf[Boolean]
      System.err.println("Warning: loading illegal Lreplayinfo.")
      // The five-slot layout holds no morphism, so the rebuilt record gets None for
      // lreplayoptmorphism.
      Lreplayheuinfo0(lreplaytree, lreplaytreepath, lreplaygoalinfos, lreplayoptren, None, lreplayalmostequal)
    }
    
    (5, aarray_update_5)
  }
}
/**
 * Constructor order differs from the loader's array order: the morphism comes before the
 * almost-equal flag.
 */
case class Lreplayheuinfo0(override val lreplaytree : Tree, override val lreplaytreepath : Treepath,
				    override val lreplaygoalinfos : List[Goalinfo],
				    override val lreplayoptren : Option[(List[Xov], List[Xov])],
				    override val lreplayoptmorphism : Option[Morphism],
				    override val lreplayalmostequal : Boolean) extends Lheuinfo {
  override def lreplayheuinfop = true

}
case class Lmodspecheuinfo(override val lmodspecentries : List[PatternEntry]) extends Lheuinfo {
  override def lmodspecheuinfop = true

}
case class Lquantinfo(override val thelquantinfo : List[(Expr, List[List[Expr]])]) extends Lheuinfo {
  override def lquantinfop = true

}
case class Lvdindinfo(override val thelvdindinfo : List[(List[Int],List[(Expr,Substlist)])]) extends Lheuinfo {
  override def lvdindinfop = true
}
case class Lnameheuinfo(override val thelname : String) extends Lheuinfo {
  override def lnameheuinfop = true

}
case class Lcutinfo(override val cutfmalist : List[Expr]) extends Lheuinfo {
  override def lcutinfop = true

}

case class Lcntexinfo(override val cutvarlist : List[(Xov, List[Expr])]) extends Lheuinfo {
  override def lcntexinfop = true

}


case class Lrewriteinfo(override val localused: List[Rulearg], override val specused: List[Rulearg])
     extends Lheuinfo {
  override def lrewriteinfop = true

}
case class Lgoalvalueinfo(override val thegoalvalue : Int) extends Lheuinfo {
  override def lgoalvalueinfop = true

}
case class Lstatistic(override val thestatisticinfo : List[(String,Statisticinfo)]) extends Lheuinfo {
  override def lstatisticp = true

}
case class Linductioninfo(override val theflag : Boolean) extends Lheuinfo {
  override def linductioninfop = true

}
case class Lplsimplifyinfo(override val lplsimpusedrules : List[Csimprule],
			   override val lplsimpconcl : Seq,
			   override val lplsimpprems : List[Seq],
			   override val lplsimpforwarded : List[Expr],
			   override val lplsimpgoalinfo : Goalinfo,
			   override val lplsimpdropeqs : List[Expr],
			   override val weakresultp : Boolean) extends Lheuinfo {
  override def lplsimplifyinfop = true

}
/**
 * Both flags are independent; simp and pred are printed together by pp_local_heuinfo.
 */
case class Lsimpheuinfo(override val thesimpheuinfo : Boolean, override val thepredtestheuinfo : Boolean) extends Lheuinfo {
  override def lsimpheuinfop = true
  /**
   * Keeps the pred flag and replaces only the simp flag, e.g. Lsimpheuinfo(false, true) becomes
   * Lsimpheuinfo(true, true) for x = true.
   */
  override def setThesimpheuinfo(x : Boolean) : Lheuinfo  = Lsimpheuinfo(x, thepredtestheuinfo)  
  override def setThepredtestheuinfo(x : Boolean) : Lheuinfo  = Lsimpheuinfo(thesimpheuinfo, x)  

}
case class Lunwindinfo(override val rulenameproglist : List[(String, Prog)]) extends Lheuinfo {
  override def lunwindheuinfop = true

}

/**
 * Overrides neither a test nor an accessor, so its two lists are reachable only by pattern
 * matching.
 */
case class Lweaksimpinfo(qqqdonotsimpants : List[Expr], qqqdonotsimpsucs : List[Expr]) extends Lheuinfo {

}

/**
 * Exposes oldstatevars but sets no ...p test, so only a match on the class identifies it.
 */
case class Oldstatevarsinfo(override val oldstatevars : List[Xov]) extends Lheuinfo {

}
