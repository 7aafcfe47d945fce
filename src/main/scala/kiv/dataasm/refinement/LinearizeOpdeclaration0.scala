package kiv.dataasm.refinement

import kiv.expr.Xov
import kiv.prog._

trait LinearizeOpdeclaration0 { self : Opdeclaration0 =>
  /**
   * The declaration of the mixed procedure mixedProc (parameters mixedFpl, abstract outputs
   * absouts) for this concrete declaration: its body is the linearized concrete body
   * (linearization points of the procedure become abstract steps, see Linearize). Concrete value
   * parameters that the body assigns are copied at the start into new abstract input variables,
   * so the abstract operation gets the original inputs. Fails if a linearization point of the
   * procedure is not used.
   */
  def linearizeOpdeclaration(mixedProc: Proc, absouts: List[Xov], mixedFpl: Fpl): Opdeclaration0 = {
    val pd = declprocdecl
    val cin = pd.fpl.fvalueparams
    linearization.initProcdeclData(pd.proc, mixedProc, absouts, cin, allvars ::: mixedFpl.allparams,
                                   mixedFpl.fvarparams, pd.prog.asgvars)
    val body = pd.prog.linrize
    linearization.checkLps(pd.proc)
    val ain = linearization.getAin
    val copies = ain.zip(cin).filter { case (a, c) => a != c }
    val newbody =
      if (copies.isEmpty) body
      else Let(copies.map { case (a, c) => Vardecl(a, c): Vdecl }, body)
    Opdeclaration0(declname, Procdecl(mixedProc, mixedFpl, newbody), decltype, contract, declcomment)
  }
}
