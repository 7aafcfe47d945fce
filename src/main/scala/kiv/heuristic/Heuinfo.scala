/*
 * A closed set of immutable records that carry the working data of individual proof heuristics,
 * one case class per kind of heuristic. The base class declares boolean predicates that default to
 * false and data accessors that default to throwing a Typeerror. Each case class sets one
 * predicate to true and overrides the accessors named by its public constructor fields. Callers
 * test the predicate, for example replayheuinfop, and only then read the matching accessor.
 * Replayheuinfo is the only variant with an update method: it returns a rebuilt copy rather than
 * changing itself.
 */
package kiv.heuristic

import kiv.expr.{Expr, NumOp, Op, Type, Xov, TyCo}
import kiv.kivstate.{Devinfo, Options}
import kiv.spec.Gen
import kiv.prog.Proc
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.proofreuse.Replayinfo
import kiv.rule.{Anyrule, Cutrule, Rulearg}
import kiv.simplifier.Datasimpstuff
import kiv.util.{KivType, Typeerror}
import scala.collection.mutable.HashMap

/**
 * heuinfop is true for every variant, while the other predicates stay false unless a subclass
 * overrides them. This lets callers tell the kinds apart without pattern matching on the sealed
 * hierarchy.
 */
sealed abstract class Heuinfo extends KivType {def heuinfop = true
 def simplifierheuinfop=false
 def globalindheuinfop=false
 def replayheuinfop=false
 def unfoldheuinfop=false
 def nonreccallsheuinfop=false
 def rgcallsheuinfop=false
 def concallsheuinfop=false
 def axweakheuinfop=false
 def lemmastoinsertinfop=false
 def cntexheuinfop=false
 def constrcutheuinfop=false
 def rewriteheuinfop=false
 def axcutrulesheuinfop=false
 def easysimprulesinfop=false
 def structuralinductionheuinfop=false
 def proofscriptheuinfop=false
 def vdindheuinfop=false
 def vdindvarsinfop=false
 def breadthfirstheuinfop=false
 /**
  * Every data accessor in the base class fails by default with a Typeerror whose message joins
  * simpleClassName with the accessor's name. Reading thesimplifierheuinfo on a Globalindheuinfo
  * therefore raises an error that names both the class and the member, instead of returning a
  * default value.
  */
 def thesimplifierheuinfo:List[Int]=
   throw Typeerror(List(simpleClassName + ".thesimplifierheuinfo undefined"))
 def theglobalindheuinfo:(Int,String)=
   throw Typeerror(List(simpleClassName + ".theglobalindheuinfo undefined"))
 def replayoptions:Options= 
   throw Typeerror(List(simpleClassName + ".replayoptions undefined"))
 def replayoldheuristics:List[(String, Devinfo=>Devinfo, (Seq,Goalinfo,Devinfo)=>Devinfo)]=
   throw Typeerror(List(simpleClassName + ".replayoldheuristics undefined"))
 def replayquotient:Int=
   throw Typeerror(List(simpleClassName + ".replayquotient undefined"))
 def replaydone:List[String]=
   throw Typeerror(List(simpleClassName + ".replaydone undefined"))
 def replayinfos:List[Replayinfo]=
   throw Typeerror(List(simpleClassName + ".replayinfos undefined"))
 /**
  * The base version throws, so only a Replayheuinfo can be updated this way. Callers should check
  * replayheuinfop first.
  */
 def setReplayinfos(x : List[Replayinfo]):Heuinfo= 
   throw Typeerror(List(simpleClassName + ".setReplayinfos undefined"))
 def replaysimpstuff:Datasimpstuff=
   throw Typeerror(List(simpleClassName + ".replaysimpstuff undefined"))
 /**
  * Each element is a function of nine arguments (rule name, rule argument, sequent, goal infos,
  * tree, development info, rules and options) that yields a name, a rule argument and a string.
  */
 def replayuserfuns:List[(String, Rulearg,Seq,Goalinfo,Tree,Goalinfo, Devinfo, List[Anyrule], Options) 
			=> (String, Rulearg,String)]=
   throw Typeerror(List(simpleClassName + ".replayuserfuns undefined"))
 def unfoldentries:List[UnfoldEntry]=
   throw Typeerror(List(simpleClassName + ".unfoldentries undefined"))
 def nonrecproclist:List[(Proc,Boolean)]=
   throw Typeerror(List(simpleClassName + ".nonrecproclist undefined"))
 def atomicproclist:List[Proc]=
   throw Typeerror(List(simpleClassName + ".atomicproclist undefined"))
 def paramsortlist:List[TyCo]=
   throw Typeerror(List(simpleClassName + ".paramsortlist undefined"))
 def theaxweakheuinfo:List[((Expr,(List[Expr],List[Expr])),String)]=
   throw Typeerror(List(simpleClassName + ".theaxweakheuinfo undefined"))
 def thelemmanames:List[String]=
   throw Typeerror(List(simpleClassName + ".thelemmanames undefined"))
 def specopshierarchy:List[List[NumOp]]=
   throw Typeerror(List(simpleClassName + ".specopshierarchy undefined"))
 def sortshierarchy:List[List[TyCo]]=
   throw Typeerror(List(simpleClassName + ".sortshierarchy undefined"))
 def recursive_positions:List[(Op,List[Int])]=
   throw Typeerror(List(simpleClassName + ".recursive_positions undefined"))
 def free_gens:List[Gen]=
   throw Typeerror(List(simpleClassName + ".free_gens undefined"))
 def notfree_gens:List[(Gen,Expr)]=
   throw Typeerror(List(simpleClassName + ".notfree_gens undefined"))
 def oneconstructor_sorts:List[Type]=
   throw Typeerror(List(simpleClassName + ".oneconstructor_sorts undefined"))
 def localrewriterules:List[Rulearg]=
   throw Typeerror(List(simpleClassName + ".localrewriterules undefined"))
 def specrewriterules:List[Rulearg]=
   throw Typeerror(List(simpleClassName + ".specrewriterules undefined"))
 def axcutrulelist:List[(Type,List[Cutrule])]=
   throw Typeerror(List(simpleClassName + ".axcutrulelist undefined"))
 def theeasysimprules:(List[Expr],List[(Expr,Boolean)])=
   throw Typeerror(List(simpleClassName + ".theeasysimprules undefined"))
 def structindheuinfos:List[(Expr,Treepath)]=
   throw Typeerror(List(simpleClassName + ".structindheuinfos undefined"))
 def theproofscriptheuinfo:List[(String, Rulearg)]=
   throw Typeerror(List(simpleClassName + ".theproofscriptheuinfo undefined"))
 /**
  * The result is a mutable HashMap, so every holder of the same Vdindheuinfo sees changes made
  * through any one of them.
  */
 def vdindhyptable:HashMap[(Expr,Expr),List[(Int,List[Int])]]=
   throw Typeerror(List(simpleClassName + ".vdindhyptable undefined"))
 def vdindvars:List[Xov]=
   throw Typeerror(List(simpleClassName + ".vdindvars undefined"))
 def treepathlist:List[Treepath]=
   throw Typeerror(List(simpleClassName + ".treepathlist undefined"))
}
/**
 * Holds a list of integers for the simplifier heuristic; the predicate is set so callers can find
 * it among the other variants.
 */
case class Simplifierheuinfo(override val thesimplifierheuinfo:List[Int]) extends Heuinfo {override def simplifierheuinfop = true}
case class Globalindheuinfo(override val theglobalindheuinfo:(Int,String)) extends Heuinfo {override def globalindheuinfop = true}
case class Structuralinductionheuinfo(override val structindheuinfos:List[(Expr,Treepath)]) extends Heuinfo {override def structuralinductionheuinfop = true}
case class Proofscriptheuinfo(override val theproofscriptheuinfo:List[(String, Rulearg)]) extends Heuinfo {override def proofscriptheuinfop = true}
/**
 * Bundles the replay state: options, prior heuristics as named function pairs, a quotient, the
 * names already done, replay infos, simplifier data and user functions. Only replayinfos has an
 * update method.
 */
case class Replayheuinfo(override val replayoptions:Options, 
			 override val replayoldheuristics:List[(String, Devinfo=>Devinfo, (Seq,Goalinfo,Devinfo)=>Devinfo)],
			 override val replayquotient:Int,
			 override val replaydone:List[String],
			 override val replayinfos:List[Replayinfo],
			 override val replaysimpstuff:Datasimpstuff,
			 override val replayuserfuns:List[(String, Rulearg,Seq,Goalinfo,Tree,Goalinfo,Devinfo, List[Anyrule], Options) => 
				  (String, Rulearg,String)]) extends Heuinfo {
  override def replayheuinfop = true
  /**
   * Rebuilds the record with the six other fields copied unchanged and x as the new replayinfos,
   * which is the same as copy(replayinfos = x). The receiver is left untouched, so callers must
   * keep the returned value.
   */
  override def setReplayinfos(x : List[Replayinfo]):Heuinfo= 
    Replayheuinfo(replayoptions,replayoldheuristics,replayquotient,replaydone,x,replaysimpstuff,replayuserfuns)
}
case class Unfoldheuinfo(override val unfoldentries:List[UnfoldEntry]) extends Heuinfo {override def unfoldheuinfop = true}
case class Nonreccallsheuinfo(override val nonrecproclist:List[(Proc,Boolean)]) extends Heuinfo {override def nonreccallsheuinfop = true}
case class Concallsheuinfo(override val paramsortlist:List[TyCo]) extends Heuinfo {override def concallsheuinfop = true}
case class Axweakheuinfo(override val theaxweakheuinfo:List[((Expr,(List[Expr],List[Expr])),String)]) extends Heuinfo {override def axweakheuinfop = true}
case class Lemmastoinsertinfo(override val thelemmanames:List[String]) extends Heuinfo {override def lemmastoinsertinfop = true}
/**
 * This variant sets constrcutheuinfop, not a predicate named after itself. Its free_gens accessor
 * is shared with Cntexheuinfo, so reading free_gens alone does not tell which kind is present.
 */
case class ExpandTuplesHeuinfo(override val free_gens:List[Gen]) extends Heuinfo {override def constrcutheuinfop = true}
/**
 * nonrecursive_positions, cntexseq and ignoredgenoppairs are private and have no accessor in
 * Heuinfo. As case class fields, they still take part in equality, hashing and pattern matching.
 */
case class Cntexheuinfo(override val specopshierarchy:List[List[NumOp]],override val sortshierarchy:List[List[TyCo]],
			override val recursive_positions:List[(Op,List[Int])],private val nonrecursive_positions:List[(Op,List[Int])],
			override val free_gens:List[Gen],override val notfree_gens:List[(Gen,Expr)],override val oneconstructor_sorts:List[Type],
			private val cntexseq:Seq,private val ignoredgenoppairs:List[(Op,Op)]) extends Heuinfo {override def cntexheuinfop = true}
case class Rewriteheuinfo(override val localrewriterules:List[Rulearg],override val specrewriterules:List[Rulearg]) extends Heuinfo {override def rewriteheuinfop = true}
case class Axcutrulesheuinfo(override val axcutrulelist:List[(Type,List[Cutrule])]) extends Heuinfo {override def axcutrulesheuinfop = true}
/**
 * Stores tree paths for the breadth-first heuristic, readable through treepathlist once
 * breadthfirstheuinfop is checked.
 */
case class Breadthfirstheuinfo(override val treepathlist:List[Treepath]) extends Heuinfo {override def breadthfirstheuinfop = true}
case class Vdindvarsinfo(override val vdindvars:List[Xov]) extends Heuinfo {override def vdindvarsinfop = true}
/**
 * Because the field is a mutable HashMap, case class equality and hashCode follow its current
 * contents. Two instances that are equal now can differ after one table is modified.
 */
case class Vdindheuinfo(override val vdindhyptable:HashMap[(Expr,Expr),List[(Int,List[Int])]]) extends Heuinfo {override def vdindheuinfop = true}
/**
 * Wraps a pair: a list of expressions, and a list of expressions each tagged with a boolean.
 */
case class Easysimprulesinfo(override val theeasysimprules:(List[Expr],List[(Expr,Boolean)])) extends Heuinfo {override def easysimprulesinfop = true}
