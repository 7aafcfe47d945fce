package kiv.command

import kiv.communication.SigData
import kiv.expr.{Op, Xov}
import kiv.prog.Proc
import kiv.project.{Devgraph, Unitname}
import kiv.signature.Signature
import kiv.spec.Spec

/**
 * What the front end shows of the units of the development graph: the printed specification and
 * the entries of the signature of a unit.
 */
trait ShowSeqDevgraph { this: Devgraph =>

  /** The text of the specification (its used specifications printed by name). */
  def pp_spec_dvg(name: String): String = get_spec_dvg(name).pp_top_spec

  /**
   * The entries of the signature of the unit: name, the specification that introduces it (the
   * unit's own or a used one), kind and type; sorted by kind, then by name.
   */
  def get_sorted_sigdatas(unitname: Unitname): List[SigData] = {
    val spec: Spec = if (unitname.specnamep) get_spec_dvg(unitname.name) else get_module_dvg(unitname.name).modulespec
    val used: List[(String, Signature)] =
      (if (unitname.specnamep) devget_spec(unitname.name).specusing else Nil)
        .flatMap(n => devspeclist.find(_.specname == n).flatMap(_.specspec).map(s => (n, s.specsignature)))
    def origin(p: Signature => Boolean): String = used.find(x => p(x._2)).map(_._1).getOrElse(unitname.name)
    val sig = spec.specsignature
    val sorts = sig.sortlist.map(so => SigData(so.tycosym.name, origin(_.sortlist.contains(so)), "sort", ""))
    def opkind(op: Op): String = if (op.constp()) "constant" else if (op.prdp()) "predicate" else "function"
    val ops = (sig.oplist ::: sig.poplist).map(op => SigData(op.opsym.name, origin(s => s.oplist.contains(op) || s.poplist.contains(op)),
      opkind(op), op.typ.pp_type))
    val procs = sig.proclist.map((p: Proc) => SigData(p.procsym.name, origin(_.proclist.contains(p)), "procedure", ""))
    val vars = sig.varlist.map((x: Xov) => SigData(x.xovsym.name, origin(_.varlist.contains(x)), "variable", x.typ.pp_type))
    val order = List("sort", "constant", "function", "predicate", "procedure", "variable")
    (sorts ::: ops ::: procs ::: vars).sortBy(d => (order.indexOf(d.kind), d.name))
  }
}
