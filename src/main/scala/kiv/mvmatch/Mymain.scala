/*
 * Runs two derivation trials by hand on the nat specification. It parses a temporal formula with
 * an existential Boolean variable, applies fol_exx_last_fun to a sequent holding it, and prints
 * the formula before and after. A second block does the same for the doubly negated formula,
 * wrapping the rule twice in prop_not_lem_fun. For each attempt, the second argument to
 * Basicfuns.orl prints "failed" and builds a sequent of two true formulas, so printing still
 * proceeds.
 */
package kiv.mvmatch

import kiv.fileio.file
import kiv.parser
import kiv.project
import kiv.tl
import kiv.proof
import kiv.signature
import kiv.util._
import kiv.printer
import kiv.project._
import kiv.tl._

import kiv.spec.PredefSpecs

object Mymain {

    def main(args: Array[String]) {
      // This must run before parsing, because parse_expr reads the signature through
      // readcurrentsig.
      signature.DefNewSig.setcurrentspecsig(PredefSpecs.get_nat_spec())

      val phi = parser.Parse.parse_expr("""ex Boolvar. tl-dnf(true, true, last)""", Nil, signature.GlobalSig.readcurrentsig)

      file.cd("?/lib/basic")

      // The unit is loaded relative to the directory set just above. devres supplies the
      // development info for both states built below.
      val devres = project.WorkOnUnit.workonunit(new Specname("nat"), false)

      println(printer.Prettyprint.lformat("phi = ~A", phi))

      // The state holds a sequent with no antecedents and phi as its only succedent, and its dnf
      // flag is turned on.
      val tlst : Tlstate[Tlseq] = tl.Genrule.mktlstate_devinfo(devres , Nil, proof.TreeConstrs.mkseq(Nil, List(phi))).setSt_dnfp(true)

      val res = Basicfuns.orl(tl.Fol.fol_exx_last_fun(tlst), {System.err.println("failed"); tlst.setSt_obj(tl.Tlseq(signature.GlobalSig.true_op, signature.GlobalSig.true_op))})

      val phi0 = res.st_obj.tlseq_expr

      println(printer.Prettyprint.lformat("phi0 = ~A", phi0))

      /*
       *
       * Test 2. not not
       *
       *
       */

      {
        val phi = parser.Parse.parse_expr("""not not ex Boolvar. tl-dnf(true, true, last)""", Nil, signature.GlobalSig.readcurrentsig)

        val tlst1 : Tlstate[Tlseq] = tl.Genrule.mktlstate_devinfo(devres , Nil, proof.TreeConstrs.mkseq(Nil, List(phi))).setSt_dnfp(true)

        val pat = parser.Parse.parse_patexpr("($Phi2 -> $Phi1) -> (not $Phi1 -> not $Phi2)")
        // Registers the contraposition pattern under the name "not lem" before the rule below uses
        // prop_not_lem_fun, once for each leading not.
        tl.StrategyFct.prims_lem("not lem", pat)

      val res = Basicfuns.orl(tl.PropBasic.prop_not_lem_fun(tl.PropBasic.prop_not_lem_fun(tl.Fol.fol_exx_last_fun))(tlst1), {System.err.println("failed"); tlst1.setSt_obj(tl.Tlseq(signature.GlobalSig.true_op, signature.GlobalSig.true_op))})
      val phi2 = res.st_obj.tlseq_expr

      println(printer.Prettyprint.lformat("phi2 = ~A", phi2))

      }

    }

}
