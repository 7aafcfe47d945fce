package kiv.smt

import java.nio.file.Files

import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.proof.{Basicgoaltype, Goalinfo, Pllemmagoaltypeinfo, Seq, Text, Tree}
import kiv.instantiation.Substlist
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule.{Emptyarg, Intboolarg, Namesrestarg, Notestres, Oktestres, Refineredtype, Restarglist, Rulearg,
  Ruleresult, Rulerestarg, Speclemrestarg, Testresult, UpdateFunctions}
import kiv.smt.SMTSolver.{ReturnStatus, RuntimeOptions}
import kiv.util.{Basicfuns, Usererror}

/**
 * The proof rule that proves a goal with an SMT solver: the goal is valid if the solver finds
 * its negation unsatisfiable with the axioms and lemmas of the specification. The goal is closed;
 * each lemma that the solver used becomes a lemma goal (a premise that the lemma closes), so that
 * the proof depends on it.
 *
 * @param solverType            the solver
 * @param writeSMTlibFile       also write the solver's input as an SMT-LIB file
 * @param quantifierElimination run the solver with quantifier elimination
 * @param debug                 trace the quantifier instantiations and print the solver's answer
 *
 * The argument may be Intboolarg(timeout, quiet): the time limit in milliseconds (0: none), and
 * whether an answer other than "proved" just makes the rule fail (as for the heuristics) instead
 * of being reported to the user.
 */
class Rule(name : String,
           val solverType : SMTSolver.SolverType.Value,
           val writeSMTlibFile : Boolean,
           val quantifierElimination : Boolean,
           val debug : Boolean) extends kiv.rule.Rule(name, Set(Basicgoaltype)) {

  def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (SolverFactory.available(solverType)) Oktestres
    else Notestres

  def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    args match {
      case Emptyarg | Intboolarg(_, _) => check(seq, goalinfo, devinfo)
      case _ => Notestres
    }

  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    noninteractiveApply(seq, goalinfo, testres, devinfo, Emptyarg)

  def noninteractiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult = {
    val (timeout, quiet) = args match {
      case Intboolarg(t, q) => (t, q)
      case _ => (0, false)
    }
    val solver = SolverFactory(solverType)
    val sysinfo = devinfo.devinfosysinfo
    val datas = sysinfo.sysdatas
    val specname = datas.modulename
    val base = devinfo.devinfobase

    // The algorithm of a unit may be kept in its datas, under the rule's name.
    val algorithm = datas.smtdatalist.find(_._1 == name).map(_._2).getOrElse(
      Algorithm.initialize(devinfo, solver, devinfo.devinfodvg, specname, datas.dataspec, base, datas.speclemmabases))

    val goalname = sysinfo.proofname
    val cyclicLemmas = usersOf(goalname, base.thelemmas)

    val debugfile =
      if (writeSMTlibFile) Some(Files.createTempFile("kiv-" + goalname.filter(_.isLetterOrDigit) + "-", ".smt2").toString)
      else None
    val runtimeOptions = (if (quantifierElimination) Set(RuntimeOptions.QuantifierElimination) else Set[RuntimeOptions.Type]()) ++
      (if (debug) Set(RuntimeOptions.TraceQI) else Set[RuntimeOptions.Type]())

    // Program and temporal formulas, which the solver cannot take, are left out (weakening: sound).
    val (stringOutput, output, _, _, _, _) =
      algorithm.checkValidity(name, ToolBox.filterHOL(seq), goalname, cyclicLemmas, debugfile, runtimeOptions, timeout)

    if (debug || debugfile.isDefined) {
      debugfile.foreach(f => println(name + ": SMT-LIB input written to " + f))
      if (stringOutput.nonEmpty) println(stringOutput)
      println(name + ": " + output.status + (if (output.usedLemmas.nonEmpty) ", used " + output.usedLemmas.mkString(", ") else ""))
      output.model.foreach(m => println(m))
    }

    output.status match {
      case ReturnStatus.Proved | ReturnStatus.ProvedWithoutProof =>
        val used = output.usedLemmas.toList.collect { case k : KIVLemmaName => k }.distinct
        val (local, spec) = used.partition(_.specname == specname)
        val localgoals = local.flatMap(k => base.thelemmas.find(_.lemmaname == k.lemmaname).map(l => (k, l.thelemma)))
        // Lemmas of the specifications below are closed by their lemma in its lemma base (the
        // axioms sent to the solver may have been transformed).
        val specgoals = spec.flatMap(k => findLemma(k, datas.speclemmabases).map { case (inst, l) => (k, l.thelemma, inst) })
        val restargs : List[Rulerestarg] =
          (if (localgoals.isEmpty) Nil else List(Namesrestarg(localgoals.map(_._1.lemmaname)))) ++
            specgoals.map(g => Speclemrestarg(Pllemmagoaltypeinfo(g._2, Substlist(Nil, Nil), g._1.specname, g._3, g._1.lemmaname)))
        val restarg = restargs match {
          case Nil => kiv.rule.Emptyrestarg
          case List(r) => r
          case rs => Restarglist(rs)
        }
        val tree = mkvtree(seq, localgoals.map(_._2) ++ specgoals.map(_._2), Text(name))
        Ruleresult(name, tree, Refineredtype, args, restarg, testres)
      case status =>
        if (quiet) Basicfuns.fail
        else throw Usererror(List(name + ": the goal was not proved (" + status + ")."))
    }
  }

  /** The lemma goals of the used lemmas come first, as for the rules that apply lemmas. */
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] =
    UpdateFunctions.update_with_lemma_goals(tree, goalinfo, restargs)

  /** The lemma itself and all lemmas whose proofs use it, directly or not. */
  private def usersOf(lemma : String, lemmas : List[Lemmainfo0]) : List[String] = {
    var users = List(lemma)
    var changed = true
    while (changed) {
      val more = lemmas.filter(l => !users.contains(l.lemmaname) && l.usedlemmas.exists(users.contains)).map(_.lemmaname)
      changed = more.nonEmpty
      users = users ++ more
    }
    users
  }

  /** A lemma of a specification below, in the base of its instance. */
  private def findLemma(k : KIVLemmaName, speclemmabases : List[kiv.lemmabase.Speclemmabase]) : Option[(String, Lemmainfo0)] =
    speclemmabases.find(_.speclbname == k.specname).flatMap(sb =>
      sb.speclbbases.find(_.instlbname == k.instname).orElse(sb.speclbbases.headOption)).flatMap(ilb =>
      ilb.instlbbase.thelemmas.find(_.lemmaname == k.lemmaname).map(l => (ilb.instlbname, l)))
}
