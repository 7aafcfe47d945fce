/*
 * Turns contracts attached to external declarations into theorems and merges them into an existing
 * theorem list. Each Extdeclaration's contract properties become sequents whose antecedent is the
 * precondition and whose succedent wraps a call of the declared procedure in a box, diamond or
 * rely-guarantee formula, chosen by contract kind. createProg builds the program, optionally
 * prefixed by an induction annotation, and createContainer builds the formula around it.
 */
package kiv.prog

import kiv.expr.{ExprConstrs, Expr, ExceptionSpecification}
import kiv.proof.TreeConstrs
import kiv.signature.GlobalSig
import kiv.spec.{Property, Theorem}
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.ScalaExtensions.ListExtensions

/**
  * This object offers a function to turn a list of program contracts into a list of theorems.
  */
object TheoremsFromDecls {

  /**
    * Adds theorems created from the contracts of the external declarations in the list.
    */
  def add_theorems_from_decls(thmlist: List[Theorem], decllist: List[Anydeclaration]): List[Theorem] =
  try {
    val extDecls = decllist.filterType[Extdeclaration]
    // With no external declarations, the input list is returned as is.
    if (extDecls.isEmpty) thmlist
    else {
      val theoremsFromContracts = detunionmap(theoremsFromExtDecl)(extDecls)
      detunion(theoremsFromContracts, thmlist)
    }
  } catch {
    // Any failure, such as the IllegalArgumentException for an unknown contract kind, is reported
    // and yields an empty list, so thmlist is lost too.
    case t: Throwable =>
      print_error_fail(t.getMessage)
      List()
  }

  /**
   * The formal parameters serve directly as the call's actual arguments.
   */
  private def theoremsFromExtDecl(extDecl: Extdeclaration): List[Theorem] = {
    val proc = extDecl.declprocdecl.proc
    val fpl = extDecl.declprocdecl.fpl
    val vals = fpl.fvalueparams
    val vars = fpl.fvarparams
    val outs = fpl.foutparams
    val apl = Apl(vals, vars, outs)
    val properties = extDecl.declpropertylist
    val contracts = filterContracts(properties)
    val thms = contracts.map(theoremFromContract(_, proc, apl))
    thms
  }

  /**
   * Keeps exactly the six contract kinds that createProg and createContainer handle.
   */
  def filterContracts(properties: List[Property]): List[Property] =
    properties.filter(property =>
      property.partialcontractp || property.totalcontractp || property.totalstructcontractp || property.totalwfcontractp
      || property.partialrgicontractp || property.totalrgicontractp)

  def theoremFromContract(contract: Property, proc: Proc, apl: Apl): Theorem = {
    val theoremname = contract.name
    // A true_op precondition gives an empty antecedent.
    val preconditions = if (contract.precond == GlobalSig.true_op) Nil else List(contract.precond)
    val ant = preconditions
    val prog = createProg(contract, proc, apl)
    val container = createContainer(contract, prog)
    val suc = List(container)
    val theoremseq = TreeConstrs.mkseq(ant, suc)
    val theoremcomment = "Axiom was automatically created from Contract"

    val thm = Theorem(theoremname, theoremseq, Nil, theoremcomment)
    thm
  }

  def createProg(contract: Property, proc: Proc, apl: Apl): Prog =
    if (contract.partialcontractp || contract.totalcontractp || contract.partialrgicontractp || contract.totalrgicontractp) {
      Call(proc, apl)
    } else {
      if (contract.totalstructcontractp || contract.totalwfcontractp) {
        // Structural and well-founded contracts annotate the call with an induction assertion
        // scoped to the contract's own name and bounded by structbound.
        val inductAssertion =
          if (contract.totalstructcontractp) StructAssertion(ProofScope(List(contract.name)), contract.structbound)
          else WfAssertion(ProofScope(List(contract.name)), contract.structbound)
        val inductAnnotation = Annotated(None, None, List(inductAssertion), None)
        Comp(inductAnnotation, Call(proc, apl))
      } else {
        throw new IllegalArgumentException("Unknown contract Type: " + contract.getClass)
      }
    }

  /**
   * Partial contracts get mkbox and total ones (plain, structural, well-founded) get mksdia;
   * rely-guarantee kinds also pass the program's variables, rely, guar and inv.
   */
  def createContainer(contract: Property, prog: Prog): Expr =
    if (contract.partialcontractp) {
      ExprConstrs.mkbox(prog, contract.postcond, ExceptionSpecification.default_dia)
    } else if (contract.totalcontractp || contract.totalstructcontractp || contract.totalwfcontractp) {
      ExprConstrs.mksdia(prog, contract.postcond, ExceptionSpecification.default_dia)
    } else if (contract.partialrgicontractp) {
      ExprConstrs.mkrgbox(prog.vars, contract.rely, contract.guar, contract.inv, prog, contract.postcond,
        ExceptionSpecification.default_dia)
    } else if (contract.totalrgicontractp) {
      ExprConstrs.mkrgdia(prog.vars, contract.rely, contract.guar, contract.inv, GlobalSig.true_op, prog,
        contract.postcond, ExceptionSpecification.default_dia)
    } else {
      throw new IllegalArgumentException("Unknown contract Type: " + contract.getClass)
    }
}
