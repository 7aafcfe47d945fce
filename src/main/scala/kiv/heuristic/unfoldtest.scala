/*
 * Runs a regression check of the unfolding heuristic: it changes to a library directory, loads the
 * list-del unit, then parses each test sequent and its expected result against the current
 * signature. Each sequent goes through h_plunfold_h, and any result that differs from the expected
 * one is printed before a final DONE.
 */
package kiv.heuristic

import kiv.printer.Prettyprint._
import kiv.proof.Goalinfo.default_goalinfo
import kiv.parser.Parse._
import kiv.project.WorkOnUnit._
import kiv.fileio._
import kiv.project._
import kiv.util.Typeerror
import kiv.util.Basicfuns._
import kiv.heuristic.PLUnfold._
import kiv.signature._

object unfoldtest {
  def main(args: Array[String]){
	file.cd("?/lib/basic")
	val specname = "list-del"
	val devinfo = workonunit(Specname(specname),false)
	// each sequent is paired with the expected unfolding result
	val li = List(
	(parse_seq("pos(a, x) = 7 ⊦  pos(a, b ' + x) = 3", List (), GlobalSig.readcurrentsig ()),Some(( parse_expr("pos(a, b ' + x)",List(),GlobalSig.readcurrentsig ()),"recinseq"))),
	(parse_seq(" ⊦  pos(a, b ' + x) = 3", List (), GlobalSig.readcurrentsig ()),None),
	(parse_seq(" ⊦  pos(a, b ' + c ' + []) = 3", List (), GlobalSig.readcurrentsig ()),Some((parse_expr("pos(a, b ' + c ' + [])",List(), GlobalSig.readcurrentsig ()),"concrete"))),
	(parse_seq(" ⊦  sublist(m, n, x) = y", List (), GlobalSig.readcurrentsig ()),Some((parse_expr("sublist(m, n, x)",List(), GlobalSig.readcurrentsig ()),"nonrec"))),
	(parse_seq(" a = b ⊦  pos(a, b ' + x) = 2", List (), GlobalSig.readcurrentsig ()),Some((parse_expr("pos(a, b ' + x)",List(), GlobalSig.readcurrentsig ()),"norec")))
	  )
  for ((s,r) <- li){
	/**
	 * A Typeerror is the fallback given to orl, so a failed heuristic call stops the whole run
	 * instead of being reported like a mismatch.
	 */
	val res=orl(h_plunfold_h(s,default_goalinfo,devinfo,true,true,true,false),throw Typeerror(List("unexpected failure")))
	// The check compares Options, so the second test passes only if the heuristic yields None.
	if (res != r)
	  println(xformat("unfolding ~A gave ~A instead of ~A",s,res,r))
  }
 println("DONE")
  }
}
