/*
 * Sequent-display helpers: stub abbrev-expr functions, rule-name labels drawn down a proof tree,
 * redisplay of the current tree with a temporary window-recycling option, and printing of a spec
 * with its sub specs aliased.
 */
package kiv.command

import kiv.rule.{Testresult, Notestres, Oktestres}
import kiv.proof.Tree
import kiv.kivstate.{Unitinfo, Systeminfo}
import kiv.gui.{DialogFct, IOFunctions}
import kiv.spec.Spec
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.Basicfuns._

object ShowSeq {
   /************************************************************************/
   /* abbrev-expr                                                          */
   /************************************************************************/

   def abbrev_expr_test[A,B,C](seq : A, info : B, devinfo : C) : Testresult = {
      // The plain test always answers Notestres and the rule body only fails, while the test with
      // arguments always answers Oktestres.
      Notestres
   }


   def abbrev_expr_rule[A,B,C,D](seq : A, info : B, testres : C, devinfo : D) = fail

   def abbrev_expr_test_arg[A,B,C,D](seq : A, info : B, devinfo : C, args : D) : Testresult = Oktestres
}

trait ShowSeqTree { this: Tree =>

   def display_rulenames_at_nodes(id : Int, li : List[Int]) : Unit = {
      // Only rule nodes (not seqp) are labelled. The walk then follows the last subtree, appending
      // 1 to the path each step, so from li = Nil the labels go to Nil, List(1), List(1, 1) until
      // a sequent or a node without subtrees is reached.
      if(!seqp) {
         val ru = comment.comhist.histrulename
         DialogFct.draw_text_right_to_node(id, li, ru)
      val sus = subtr
          	if(!sus.isEmpty) sus.last.display_rulenames_at_nodes(id, li++List(1))
      }
   }
}

trait ShowSeqSysteminfo { this: Systeminfo =>

  def show_current_tree(dontrecp : Boolean, unit_info : Unitinfo) : Systeminfo = {
      val tree_info = unit_info.unitinfotreeinfo
      val c_tree = tree_info.treeinfotree
      val seq_info = tree_info.treeinfoinfos
      val options = sysoptions
      val dontrecp0 = options.dontrecycletreewindowp
      
      // The tree is drawn with dontrecp as the recycle option. The saved dontrecp0 is then put
      // back on the returned system info, so the change lasts only for this display.
      val newsysinfo = c_tree.display_tree(seq_info, setSysoptions(options.set_dontrecycletreewindowp(dontrecp)), true, true)
      
      newsysinfo.setSysoptions(newsysinfo.sysoptions.set_dontrecycletreewindowp(dontrecp0))
  
  }
}

trait ShowseqSpec { this:Spec =>

   /** the specs this one is built on directly (none for kinds without used specs) */
   def sub_specs : List[Spec] = try { subspeclist } catch { case _: kiv.util.Typeerror => Nil }

   def pp_top_spec : String = {
      val us_specs = sub_specs
      val us_names = IOFunctions.enumerate_names(make_list(us_specs.length,"some-spec"))
      // Aliases are set before xformat so the printed spec uses them, and removed after it, so
      // that other printing names the specifications.
      Prettyprint.alias
      Prettyprint.alias_loop(us_specs,us_names)
      val text = Prettyprint.xformat("~A",this)
      Prettyprint.alias
      text
   }
}
