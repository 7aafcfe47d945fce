/*
 * Checks a Signature for well-formedness and turns each problem into a message paired with an
 * optional source Location. check_signature drives the check: it calls the signature's own
 * duplicate and conflict searches, then formats what they find through eval_confls and
 * eval_errors. A location is found by matching the offending symbol against the declaration lists
 * of the optional PreSignature. Without a PreSignature, or without a matching declaration, the
 * location is None. The message lists are concatenated in a fixed order, so callers see errors
 * grouped by kind.
 */
package kiv.signature

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.parser.{Location, PreSignature, SymbolAndLocation}

object CheckSig {

/**
 * Returns the empty list for a well-formed signature. Totality mismatches are checked first, and
 * if any exist only they are returned. So a signature that has both a wrongly kinded operation and
 * a duplicate reports only the former.
 */
def check_signature(sig : Signature, presig : Option[PreSignature] = None) : List[(String,Option[Location])] =
  {  val nontops = sig.oplist.filterNot(_.totalopp)
     val nonpops = sig.poplist.filterNot(_.partialopp)
     if (nontops.nonEmpty || nonpops.nonEmpty)
        // Each lookup takes the first declaration whose symbol equals the operation's symbol.
        // flatten collapses the nested Option, so a missing PreSignature and a missing declaration
        // both give None.
        return nontops.map(op => Prettyprint.lformat("Partial operation ~A declared total.~%", op)
                        -> presig.map(_.opdeflist.find(_.symloc.sym == op.opsym).map(_.symloc.loc)).flatten) :::
                nonpops.map(op=> Prettyprint.lformat("Total operation ~A declared partial.~%", op)
                        -> presig.map(_.popdeflist.find(_.symloc.sym == op.opsym).map(_.symloc.loc)).flatten)

     val dup_sig = sig.signature_duplicates
     val //search for conflicts:
         // Passing false skips the undeclared-sort search, so the first component of confls is
         // empty here and eval_confls emits no sort message.
         confls = sig.signature_confls(false)
     val //search for non-const elements in the constlist
         numlist = sig.constlist.filterNot(_.constp())
     // Numeric and string literals are accepted as constants even though constp rejects them.
     val nonconsts = numlist.filterNot(x => x.numintp() || x.numstringp())
     val nonfcts = sig.fctlist.filterNot(_.fctp())
     val nonprds = sig.prdlist.filterNot(_.prdp())
     val //search for non-var elements in varlist
         (flexvars, rigidvars) = sig.varlist.partition(_.flexiblep)
     val polysorts = rigidvars.flatMap{ case x if x.typ.polysortp() => List(x.typ.tyco)
                                 case _ => Nil }
     // Static variables must begin with a lowercase letter and flexible ones with an uppercase
     // letter. For example, a static x and a flexible X pass, while a static X is reported.
     val xrigidvars = rigidvars.filterNot(_.xovsym.name(0).isLower)
     val xflexvars = flexvars.filterNot(_.xovsym.name(0).isUpper)
     return  (nonconsts.map(op => Prettyprint.lformat("The symbol ~A is no constant.~%", op)
                       -> presig.map(_.opdeflist.find(_.symloc.sym == op.opsym).map(_.symloc.loc)).getOrElse(None)) :::    //one error for each nonconst
              nonfcts.map(op => Prettyprint.lformat("The symbol ~A is no function.~%", op)
                       -> presig.map(_.opdeflist.find(_.symloc.sym == op.opsym).map(_.symloc.loc)).getOrElse(None)) :::
               xflexvars.map(v=> Prettyprint.lformat("The flexible variable ~A does not start with an uppercase letter.~%", v)
                       -> presig.map(_.vardeflist.find(_.symloc.sym == v.xovsym).map(_.symloc.loc)).getOrElse(None)) :::
               xrigidvars.map(v=> Prettyprint.lformat("The static variable ~A does not start with a lowercase letter.~%", v)
                       -> presig.map(_.vardeflist.find(_.symloc.sym == v.xovsym).map(_.symloc.loc)).getOrElse(None)) :::
              nonprds.map(op => Prettyprint.lformat("The symbol ~A is no predicate.~%", op)
                       -> presig.map(_.opdeflist.find(_.symloc.sym == op.opsym).map(_.symloc.loc)).getOrElse(None)) :::
               eval_confls(confls, "Operation ~A cannot be overloaded with types~%~{~A~^, ~}~%",
                           "Illegal overloading of ~A in signature", presig) :::
               eval_errors(dup_sig, "The following ~As appear more than once in the signature: ~A~%", presig)
         )
  }

  //Auxiliary for signature-wellformedness check.
   def more_than_one_sig_entry(sym : Symbol) : Boolean = GlobalSig.all_sig_entries(sym).length > 1

   // Produces one message per entry of x_sig, filling printstring with a kind word and a rendering
   // of the entry. Constants, functions, predicates and partial operations are shown as name :
   // type on their own line. Procedures never receive a location. Output keeps the order sorts,
   // constants, functions, predicates, procedures, variables, partial operations.
   def eval_errors(x_sig : Signature, printstring : String, presig : Option[PreSignature] = None) : List[(String,Option[Location])] = {
     val x_sorts = x_sig.sortlist map (obj => Prettyprint.xformat(printstring, "sort",obj) ->
       presig.map(_.tycodeflist.find(_.symloc.sym == obj.tycosym).map(_.symloc.loc)).getOrElse(None))

     val x_consts = x_sig.constlist map (obj => Prettyprint.xformat(printstring, "constant",
       Prettyprint.xformat("~%~A : ~A~%", obj,obj.typ) ) ->
       presig.map(_.opdeflist.find(_.symloc.sym == obj.opsym).map(_.symloc.loc)).getOrElse(None) )

     val x_fcts = x_sig.fctlist map (obj => Prettyprint.xformat(printstring, "function",
       Prettyprint.xformat("~%~A : ~A~%", obj,obj.typ) ) ->
       presig.map(_.opdeflist.find(_.symloc.sym == obj.opsym).map(_.symloc.loc)).getOrElse(None))

     val x_prds = x_sig.prdlist map (obj => Prettyprint.xformat(printstring, "predicate",
       Prettyprint.xformat("~%~A : ~A~%", obj,obj.typ) ) ->
       presig.map(_.opdeflist.find(_.symloc.sym == obj.opsym).map(_.symloc.loc)).getOrElse(None))

     val x_procs = x_sig.proclist map (obj => Prettyprint.xformat(printstring, "procedure" , obj) -> None)

     val x_vars = x_sig.varlist map (obj => Prettyprint.xformat(printstring, "variable" , obj) ->
       presig.map(_.vardeflist.find(_.symloc.sym == obj.xovsym).map(_.symloc.loc)).getOrElse(None))

     val x_pops = x_sig.poplist map (obj => Prettyprint.xformat(printstring,
         "partial operation" , Prettyprint.xformat("~%~A : ~A~%", obj,obj.typ) ) ->
       presig.map(_.popdeflist.find(_.symloc.sym == obj.opsym).map(_.symloc.loc)).getOrElse(None))

    x_sorts++x_consts++x_fcts++x_prds++x_procs++x_vars++x_pops

   }

   //first field for xsort conflicts, only printed at once, second field for var symbol conflicts with user sort symbols or with op syms, third: static/ ... operation conflicts wrt to type or term, or ambiguous prio with optdomain.
   def eval_confls(xsyms_syms_and_symops_list : (List[Symbol],(List[Symbol], List[(Symbol, List[Op])]) ), formatstring : String, formatstring2 : String, presig : Option[PreSignature] = None) : List[(String,Option[Location])] =
   { val (xsyms, (syms, symops_list)) = xsyms_syms_and_symops_list
     // Gathers every declared symbol with its location, in the order sort, operation, variable,
     // partial-operation declarations, and find returns the first match. The list is empty when no
     // PreSignature is given, which makes every location below None.
     val allsymlocs : List[SymbolAndLocation] = presig.map(x => x.tycodeflist.map(_.symloc) ++ x.opdeflist.map(_.symloc)
           ++ x.vardeflist.map(_.symloc) ++ x.popdeflist.map(_.symloc)).toList.flatten
     val syms_err= syms.map(sym => Prettyprint.lformat(formatstring2, sym) ->
           allsymlocs.find(_.sym == sym).map(_.loc))
     // Undeclared sorts are collected into a single message without a location rather than one
     // message per sort.
     val xsyms_err = if (xsyms.isEmpty) Nil else List((Prettyprint.lformat("The following sorts are used in operations, but not declared~%~{~A~^,~}~%", xsyms), None))
     // Each conflicting operation is listed by its type and priority, with its optional domain
     // appended after with. For example, an operation with priority 3 and no domain contributes
     // its type followed by prio 3.
     val symops_err = symops_list.map(symops => Prettyprint.lformat(formatstring, symops._1,
            symops._2.map(op => Prettyprint.lformat("~A prio ~A~A", op.typ, op.prioint, if (op.optdomain.isEmpty) "" else " with "+Prettyprint.pp(op.optdomain.get)) ) ) ->
           allsymlocs.find(_.sym == symops._1).map(_.loc))

     val res = syms_err ++ xsyms_err ++ symops_err
     if (res.nonEmpty)
       { val zz=1;
       }

     return res
   }

}
