/*
 * Searches a Signature, mixed in through the self-type, for clashes between its symbols.
 * signature_confls gathers the symbols of sorts, operations, variables and procedures and
 * intersects these groups pairwise. It also collects repeated operation symbols whose overloads
 * conflict. Its result triple has exactly the shape eval_confls in CheckSig takes as input.
 */
package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kiv.util._
import kiv.util.ScalaExtensions._


trait CheckSigSignature {
  this: Signature =>

  /**
   * With the flag set, it also reports sorts used in operation, variable or procedure types that
   * are neither declared here nor predefined. Otherwise the first component is empty.
   */
  def signature_confls(checkopvarproc_sortsdefined: Boolean): (List[Symbol],(List[Symbol], List[(Symbol, List[Op])]) ) =   
  { val //sort check:
        sortsyms = (sortlist ::: SigdefConstrs.predef_sig.sortlist).map(_.sortsym)
        //op check:                
    val oplist = constlist.filterType[Op] ::: fctlist ::: prdlist ::: poplist
      val opsyms = oplist.map(_.opsym)
      // Operations with priority 16, and non-outfix priority-1 operations with a single argument
      // type, are left out here. A variable may therefore share their symbol without being
      // reported.
      val nonpostmethodopsyms = oplist.filterNot(x => x.prioint==16 || (x.prioint==1 && !Outfixsym.outfixsymp(x.opsym) && x.typ.typelist.length==1)).map(_.opsym)
                val sortsymsofops = if (checkopvarproc_sortsdefined) (Primitive.FlatMap((x: Op) => x.typ.sorts_of_type, oplist) ::: Primitive.FlatMap((x: Op) => x.typ.sorts_of_type, poplist) ::: 
                                                           Primitive.FlatMap((x: Xov) => x.typ.sorts_of_type, varlist) ::: 
                                                           Primitive.FlatMap((x: Proc) => x.proctype.sorts_of_proctype, proclist) ).map(_.sortsym) else List()
                val xsortsyms = if (checkopvarproc_sortsdefined) Primitive.distinct_eq(Primitive.detdifference_eq(sortsymsofops, sortsyms)) else List()
      //proc check:
      val procsyms = Primitive.distinct_eq(proclist.map(_.procsym))

      //var check:
      val vpairs = varlist.flatMap(v => List((v.xovsym, v.typ ), (Symbol(StringFct.trim_final_digits(v.xovsym.name)), v.typ))) //for each var v, add the trimmed (final digits removed) pair also.
      val varsyms = Primitive.distinct_eq(Primitive.fsts(vpairs)) //duplicates are eliminated, only the first occurrence is checked.
      val dupvarsyms = Primitive.get_duplicates_eq(varsyms)

      val dupprocsyms = Primitive.get_duplicates_eq(procsyms)
      // A variable clashes when its full name or its digit-trimmed name equals a non-exempt
      // operation symbol. For example, a variable f1 collides with an operation f.
      val illegalxovfcts_and_sortprocs = Primitive.detunion_eq(Primitive.detintersection_eq(varsyms, nonpostmethodopsyms), Primitive.detintersection_eq(sortsyms,procsyms))
      val illegalopprocs = Primitive.detintersection_eq(opsyms, procsyms)
      val dupsyms = Primitive.detunion_eq(dupvarsyms , Primitive.detunion_eq(dupprocsyms, Primitive.detunion_eq(illegalxovfcts_and_sortprocs,illegalopprocs))) 
      
      val dupopsyms = Primitive.distinct_eq(Primitive.get_duplicates_eq(opsyms)) 
      val dupsym_ops_list = dupopsyms.flatMap (dupopsym =>           
                             { val ops = oplist.filter(_.opsym==dupopsym) 
                               val outfixp = Outfixsym.outfixsymp(dupopsym)
                               // For not, only overloads that are not unary function types with
                               // priority -1 count as conflicting. For any other symbol, the first
                               // operation is checked against the rest through confl_ops_loop,
                               // taking outfix status into account.
                               val allconflops = if (ops.isEmpty) Nil      //this is NOT a dup then, ignore!
                                                 else if (dupopsym.name=="not") ops.filter(op => op.prioint!= -1 || !op.typ.funtypep || op.typ.typelist.length!=1) //allow "not"
                                                 else ops.head.confl_ops_loop(ops.tail,outfixp) 
                             //these ops conflict with previous ones, wrt types or wrt terms.
                               if (allconflops.isEmpty) Nil else List((dupopsym,Primitive.distinct_eq(allconflops))) })
      if (xsortsyms.nonEmpty || dupsyms.nonEmpty || dupsym_ops_list.nonEmpty)
      { val zz=1;
      }

      ( xsortsyms , (dupsyms, dupsym_ops_list))
  }

}
