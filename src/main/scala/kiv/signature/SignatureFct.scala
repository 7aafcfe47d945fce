package kiv.signature

import kiv.module.Module
import kiv.prog.Proc
import kiv.util.Basicfuns._
import kiv.spec.{Opren, Procren, Sortren, Symren}
import kiv.util.Primitive.find

object SignatureFct {
  /* CURRENTSIG_PROCS (fuer proc_list)
   Baut die Currentsig Datenstruktur von Prozeduren auf.
   Implementation: Traegt jede Prozedur der Liste (proc_list) in eine Currentsigtabelle ein.
   */
  def currentsig_procs(proc_list: List[Proc]): Currentsig = {
    // Procedures are entered in list order under their procsym.
    var sht = Currentsig.empty_currentsig
    for (x <- proc_list) Currentsig.cursig_adjoin(x.procsym, x, sht)
    sht
  }

  /* SET_MODULEIMPORTSIG (for module)
   Sets the current signature from the implementation spec of module the_mod.
   Implementation: Calls DefNewSig.setcurrentspecsig with the implementation spec of the module.
   Syntax: DefNewSig.setcurrentspecsig(module->implemspec)
   */
  def set_moduleimportsig(the_mod: Module): Unit =
    // Side effect only: replaces the current signature.
    DefNewSig.setcurrentspecsig(the_mod.implemspec)

  /* ADD_OPREN_H (for op_ren, op_rens, sel_fun, test_fun)
 Adds the renaming op_ren to the list of renamings op_rens. For this the selector function
 sel_fun is used, that selects a symbol wrt which clashes have to be tested, and a test fun
 that checks that the renaming is really for a symbol of the desired type.
 Implementation: Look for an existing renaming of the same kind for the symbol. If it is
 identical to op_ren, return the old renamings, otherwise op_ren is put in front of op_rens.
 */
  def add_opren_h[A, B](op_ren: A, op_rens: List[A], sel_fun: A=>B, test_fun: A => Boolean): List[A] =
    // If find finds no renaming of this kind for the symbol, or finds one that differs from
    // op_ren, fail drops to the second branch, which prepends op_ren. An older differing renaming
    // stays in the list behind it.
    orl(() => {
      val the_op = sel_fun(op_ren)
      val ex_ren = find((x: A) => test_fun(x) && the_op == sel_fun(x), op_rens)
      // An identical renaming already present leaves the list unchanged, so adding twice does not
      // duplicate it.
      if (op_ren == ex_ren) op_rens else fail
    },
      () => op_ren :: op_rens /* no identical renaming found, insert it */
    )

  /* ADD_OPREN (for op_ren, op_rens)
  Adds the renaming op_ren to the list of renamings op_rens.
  Implementation: Distinguishes the kind of renaming and calls add_opren_h with the corresponding subfunctions.
  */
  def add_opren(op_ren: Symren, op_rens: List[Symren]): List[Symren] =
    // test_fun limits the clash check to renamings of the same kind, so a sort and an operator are
    // never compared.
    if (op_ren.isInstanceOf[Sortren])
      add_opren_h(op_ren, op_rens, (x: Symren)=>x.sort, (x: Symren) => x.sortrenp)
    else if (op_ren.isInstanceOf[Opren])
      add_opren_h(op_ren, op_rens, (x: Symren)=>x.op, (x: Symren) => x.oprenp)
    else if (op_ren.isInstanceOf[Procren])
      add_opren_h(op_ren, op_rens, (x: Symren)=>x.proc, (x: Symren) => x.procrenp)
    else add_opren_h(op_ren, op_rens, (x: Symren)=>x.vari, (x: Symren) => x.varrenp)

}
