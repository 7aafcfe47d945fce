/*
 * Holds a module's prover state in one record: the data-type info, the simplifier setup, the
 * active rule lists for the current proof, the directories, the lemma bases and the lookup tables
 * built over the lemmas. Most fields are immutable lists, but the lemma, rewrite, unfold and
 * hierarchy tables are mutable HashMaps, so an instance made with copy shares those maps with the
 * one it came from. The companion gives a blank starting value.
 */
package kiv.kivstate

import scala.collection.mutable.{HashSet, HashMap}

import kiv.spec._
import kiv.printer.{Prepenv, Prepobj}
import kiv.expr._
import kiv.rule.Cutrule
import kiv.heuristic._
import kiv.proof._
import kiv.lemmabase._
import kiv.fileio._
import kiv.signature._
import kiv.simplifier._
import kiv.project._
import kiv.util.KivType
import kiv.smt._
import kiv.tl.{Tlseq, Primtlrule}
import kiv.instantiation.Instlist

/**
 * The two pair-typed hierarchy fields each hold two maps, and primlemmas and smtdatalist keep
 * their entries in list order.
 */
case class Datas(datasincompletep: Boolean,
                 datadata: Datadata,
                 datasimp: Datasimpstuff,
                 datacurrentsimps   :List[SeqWithFeatures],
                 datacurrentforwards: List[Seq],
                 datacurrentlocsimps   :List[SeqWithFeatures],
                 datacurrentlocforwards: List[Seq],
                 elimrulelist: List[Elimrule],
                 cutrulelist: List [(Type,List[Cutrule])],
                 datalesspreds: List[Op],
                 patternentries: PatternEntries,
                 selprooftype: Prooftype,
                 modulename: String,
                 moduledirectory: Directory,
                 lemmadirectory: Directory,
                 proofdirectory: Directory,
                 speclemmabases: List[Speclemmabase],
                 smtdatalist: List[(String, Algorithm)],
                 primlemmas: List[Primtlrule[Tlseq, Tlseq, (Instlist, (List[Xov], List[Xov]))]],
                 speclemmabasehashtable: HashMap[Lemmagoal,(String,String,String)],
                 dataparserabbrevs: List[(scala.Symbol, List[Expr])],
                 dataspec: Spec,
                 provedstatelocks: List[Locks.ProvedStateLock],
                 lemmahierarchy: (HashMap[String, List[String]], HashMap[String, List[String]]),
                 rewritelemmas: HashMap[Sigentry, List[RewriteLemmaEntry]],
                 unfoldlemmas: HashMap[(AnyDefOp, Int), UnfoldLemmaEntry],
                 defophierarchy : (HashMap[AnyDefOp, HashSet[AnyDefOp]], HashMap[AnyDefOp, HashSet[AnyDefOp]]),
                 datasiginfo: List[(NumOp, String)],
                 dataconfigs: List[(String, List[List[String]])],
                 hiddensimprules: List[List[String]]) extends KivType with DatasFctDatas {
   /**
    * Prints the same fixed marker whatever the fields hold, so printing a state never walks its
    * large contents; container is not used.
    */
   override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_rawstring("** SOME DATAS **", pos)
   // datasimp has the simplification stuff, datacurrentsimps has the current proof's linear list
   // of simplification rules. datacurrentforwards has the current proof's forward rules.
}

object Datas {
  /**
   * Positional arguments, 30 in field order, so a new field must be added here at the same
   * position. The state starts marked incomplete, with no simplifier rules, null directories, a
   * null spec, an unknown proof type and fresh empty maps.
   */
  val default_datas = Datas(true, Dataempty , Datasimpstuff.datanosimp, List(), List(), List(), List(), List(), List(), List(), PatternEntries.empty_patternentries,
  Unknownpt, GlobalFileDirNames.empty_name, Directory.null_directory,
Directory.null_directory, Directory.null_directory, List(), List(), List(), new HashMap(), List(), Spec.null_spec, List(), (new HashMap(),new HashMap()), new HashMap(), new HashMap(), (new HashMap(),new HashMap()), List(), List(), List())
}
