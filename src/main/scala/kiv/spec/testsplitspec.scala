/*
 * A manual driver that loads one project's devgraph and runs splitspec on each of its
 * specifications, logging each name and the constructor rewrites.
 */
package kiv.spec

import kiv.fileio.file
import kiv.parser.Parse
import kiv.project._
import kiv.signature.GlobalSig
import kiv.util.ScalaExtensions._
import kiv.lemmabase.SpeclemmabaseList._

object testsplitspec {

  def main(args:Array[String]) { 
    file.cd("?/lib/pbasic-V1/")
    val dvg = DevgraphFct.load_devgraph_til_ok();
    println("loaded devgraph")
    val spnames = dvg.get_specnames
    for (spna <- spnames) {
      System.err.println("Testing "+ spna);
      val devinfo = kiv.project.WorkOnUnit.workonunit(kiv.project.Specname(spna), false)      
      val sp = devinfo.rdvg.get_spec_dvg(spna)
      // Constructors come from each generator's constructor and function lists, keeping only Op
      // values.
      val constrs = sp.specgens.flatMap(g => g.genconstlist ::: g.genfctlist).filterType[kiv.expr.Op]
      val datasortdefs = sp.datasortdeflist ::: devinfo.rspb.all_datasortdefs_speclemmabases
      val constrrews0 = devinfo.rbas.constr_rewrites(constrs) ::: devinfo.rspb.constr_rewrites(constrs)
      // Prepends one pair of parsed expressions to the rewrites; if either parse throws, the
      // unchanged list is kept.
      val constrrews = try {
        val one = Parse.parse_expr("a '", List(), GlobalSig.readcurrentsig)
        val onec = Parse.parse_expr("a + []", List(), GlobalSig.readcurrentsig)
        (onec, one) :: constrrews0
      }
      catch { case _:Throwable => constrrews0 }
      System.err.println("constrews = " + constrrews)
      val res1 = sp.splitspec(spna, devinfo.rbas, devinfo.rspb, true);
    }
    println("Done")
  }
}
