/*
 * Drives a manual run of AxiomsToDefinition on one specification. It loads the unit and gathers
 * constructor operations, data sort definitions and constructor rewrites from the spec and its
 * lemma bases. It then converts three parsed axioms and prints the residual case and the rewrites
 * used. The residdebug flag also controls tracing in DefConstraint.toFormula.
 */
package kiv.spec

import kiv.expr._
import kiv.fileio
import kiv.lemmabase.SpeclemmabaseList._
import kiv.printer.Prettyprint._
import kiv.project._
import kiv.signature._
import kiv.simplifier._

import kiv.util.ScalaExtensions._

object testaxtodef {

   var residdebug = false /** enables debug output */

   def main(args: Array[String]): Unit = {

     fileio.file.cd("?/lib/basic")

      val specname = "list-del"
      val devinfo=WorkOnUnit.workonunit(new Specname(specname),false)
      val sp = devinfo.rdvg.get_spec_dvg(specname)

      val gens = sp.specgens

//data sort constructors
      val constrs = gens.flatMap(g => g.genconstlist ::: g.genfctlist)
      // Only constructors that are Op values are kept for the rewrite lookup.
      val opconstrs = constrs.filterType[Op]

//data sort defs
      val datasortdefs = sp.datasortdeflist :::
              devinfo.rspb.all_datasortdefs_speclemmabases

//constructor rewrites
      val constrrews0 = devinfo.rbas.constr_rewrites(opconstrs) :::
              devinfo.rspb.constr_rewrites(opconstrs)

      // Any exception while parsing the extra rewrite falls back to the collected rewrites alone,
      // so the run continues without it.
      val constrrews = try {
        val one = kiv.parser.Parse.parse_expr("a '", Nil, GlobalSig.readcurrentsig())
        val onec = kiv.parser.Parse.parse_expr("a + []", Nil, GlobalSig.readcurrentsig())
        val oneeqonec = kiv.parser.Parse.parse_seq("|- a ' = a + []", Nil, GlobalSig.readcurrentsig())
        ((onec, one), new Csimpseq(oneeqonec)) :: constrrews0
      } catch {
        case _:Throwable => constrrews0
      }

      if(residdebug) System.out.println(xformat("Constrrewrites:~%~{~A~%~}", constrrews))

      val axtodef = new AxiomsToDefinition("list-del", datasortdefs, gens, sp.specvars, constrrews)

//test case 1
      val ax1h= kiv.parser.Parse.parse_seq("⊦ pos(a,[]) = 0", Nil, GlobalSig.readcurrentsig())
      val ax2h = kiv.parser.Parse.parse_seq("⊦ pos(a, a ' + x) = 0", Nil, GlobalSig.readcurrentsig())
      val ax3h = kiv.parser.Parse.parse_seq("⊦  a ≠ b → pos(a, b ' + x) = pos(a,x) + 1", Nil, GlobalSig.readcurrentsig())
      val axs = ax1h :: ax2h :: ax3h :: Nil

      // The result is a pair, with the residual constraint first and the rewrites used second.
      val constraint_usedrules = axtodef.nondefpredicate_of_axioms(axs)

      System.out.println("residual case = " + constraint_usedrules._1)
      System.out.println("used rewrites = " + constraint_usedrules._2)
       
   }
 }
