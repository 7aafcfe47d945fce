/*
 * Implements development commands mixed into Devinfo: editing boolean options, showing system
 * info, assertions, parser abbreviations and proof statistics, loading and saving parser
 * abbreviations, and backtracking to a saved proof state. Commands typed Nothing call fail after
 * their side effect, while the others return a Devinfo. State is read through get_unitinfo, which
 * yields the current unit's Systeminfo, lemma base and proof tree. Changed data is put back with
 * put_unitinfo or set_devinfosysinfo. Parser abbreviations live both in the Systeminfo data and in
 * Parse's global table, so loading updates both.
 */
package kiv.command

import kiv.expr.Expr
import kiv.fileio.Directory
import kiv.fileio.GlobalFileDirNames
import kiv.fileio.LoadFct
import kiv.gui.DialogFct
import kiv.gui.IOFunctions
import kiv.kivstate.Booloption
import kiv.kivstate.ConfigFct
import kiv.kivstate.Devinfo
import kiv.kivstate.Noproofstate
import kiv.kivstate.Options
import kiv.kivstate.Systeminfo
import kiv.kivstate.Unitinfo
import kiv.lemmabase.Lemmabase
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.proof.Tree
import kiv.proof.Treeinfo
import kiv.signature.GlobalSig
import kiv.spec.ASMSpec4
import kiv.spec.ActualizedSpec5
import kiv.spec.AutomatonProofs
import kiv.spec.AutomatonRefinement2
import kiv.spec.AutomatonSpec9
import kiv.spec.BasicSpec3
import kiv.spec.BasicdataSpec4
import kiv.spec.ComplexSpec4
import kiv.spec.DataASMReductionSpec6
import kiv.spec.DataASMRefinementSpec6
import kiv.spec.DataASMRenamingSpec
import kiv.spec.DataASMSpec7
import kiv.spec.EnrichedSpec4
import kiv.spec.GenSpec4
import kiv.spec.GendataSpec5
import kiv.spec.InstantiatedSpec5
import kiv.spec.ReducedDataASMSpec
import kiv.spec.RenamedSpec5
import kiv.spec.RuleSpec5
import kiv.spec.Spec
import kiv.util.Basicfuns
import kiv.util.Basicfuns._
import kiv.util.GlobalOptions
import kiv.util.ListFct
import kiv.util.Primitive
import kiv.util.StringFct

/**
 * The self-type on Devinfo lets each command call Devinfo members such as get_unitinfo,
 * put_unitinfo and copy directly on this.
 */
trait SystemCmdsDevinfo{ this: Devinfo =>
    /**
     * Sets each visible boolean option to true exactly when its name is in optionnames, so an
     * empty list turns all of them off. Non-boolean options keep their value, and so do options
     * outside nonexpert_optionnames for non-experts. Example: with visible options a and b and
     * optionnames = List("a"), a becomes true and b false. With a current unit the result goes
     * into its Systeminfo, otherwise into the global configs.
     */
    def devinput_options_arg(optionnames: List[String]) : Devinfo =
    if (this.devinfocurrentunitp) {
      var unit_info : Unitinfo = this.get_unitinfo
      var sysinfo : Systeminfo = unit_info.unitinfosysinfo
      val base : Lemmabase = unit_info.unitinfobase
      val old_options = sysinfo.sysoptions
      val new_options = Options(old_options.theoptions.map(x=>
              if(x.booloptionp && (GlobalOptions.expert || Options.nonexpert_optionnames.contains(x.optionname))) x.copy(thebooloption = optionnames.contains(x.optionname))
              else x))
      sysinfo = sysinfo.setSysoptions(new_options)

      // Called on the Systeminfo that already holds the new options, and given both option sets so
      // it can compare the useonlyprovedlocalsp flag; its result keeps the new options.
      val new_sysinfo = sysinfo.devadjust_useonlyprovedlocalsp_option(new_options,old_options,base,this)

      val new_devinfo = this.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo))
      // The printer setting is global and is synced only on this branch; the no-unit branch
      // changes the configs alone.
      Prettyprint.set_onelineperformulainsequents(new_options.prettyprintformulasononelinep)
      new_devinfo
    } else {
      val old_configs = this.devinfoconfigs
      val old_options = ConfigFct.options_from_configs(old_configs)
      val new_options = Options(old_options.theoptions.map(x=>
        if(x.booloptionp && (GlobalOptions.expert || Options.nonexpert_optionnames.contains(x.optionname))) x.copy(thebooloption = optionnames.contains(x.optionname))
        else x))
      // Only the names of boolean options that are true are handed to set_config_opts, so false
      // and non-boolean options are not passed on.
      val new_opts = new_options.theoptions.flatMap(x=>if(x.booloptionp && x.thebooloption) List(x.optionname) else Nil)
      val new_configs = ConfigFct.set_config_opts(new_opts,old_configs)
      this.copy(devinfoconfigs = new_configs)
    }

  // send the option pane with the settings for the current unit (when no unit selected, use the global options)
  def devinput_options : Devinfo = {
    // Uses the same visibility rule as devinput_options_arg, so the dialog lists exactly the
    // options that command can change.
    val options = (if(this.devinfocurrentunitp) this.get_unitinfo.unitinfosysinfo.sysoptions.theoptions
    else ConfigFct.options_from_configs(this.devinfoconfigs).theoptions).filter(
      if(GlobalOptions.expert) _.booloptionp
      else x=>x.booloptionp && Options.nonexpert_optionnames.contains(x.optionname))
    DialogFct.dialog_send_options(options)
    this
  }

  // print the system info object for the current unit
  def devinput_show_sysinfo : Nothing = {
    val unit_info : Unitinfo = this.get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    IOFunctions.print_sysinfo(sysinfo)
    fail
  }

  // view the assertions as specified in the specification
  def devinput_view_assertions : Nothing = {
    val unit_info : Unitinfo = this.get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    val the_spec : Spec = sysinfo.sysdatas.dataspec
    val assertions = the_spec match {
      // Only the kinds in this first case return their annotations. The data, actualized,
      // instantiated, rule, renamed and automaton kinds give no assertions, and any other Spec
      // kind makes the match throw a MatchError.
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: ComplexSpec4 | _: DataASMReductionSpec6 | _: ReducedDataASMSpec | _: DataASMRefinementSpec6 | _: DataASMRenamingSpec | _: AutomatonRefinement2 => the_spec.annotations
      case _: GendataSpec5 | _: BasicdataSpec4 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: RuleSpec5 => Nil
      case _: RenamedSpec5 | _: AutomatonSpec9 | _: AutomatonProofs => Nil
    }
    // Sorts on the concatenated string; for example, spec "S" with label "a" sorts as "Sa".
    val sassertions = assertions sortBy (x=>x.specname+x.label)
    DialogFct.display("Assertions",Prettyprint.xformat("~{~A~^~%~}",
      for(x <- sassertions) yield {
        val header = Prettyprint.xformat("~A : ~A ",x.specname,x.label)
        if(x.assertions.isEmpty) header
        else {
          val output = new StringBuilder(header)
          // Later assertions go on new lines, indented by the header's length so they line up
          // under the first; a header "S : a " gives six spaces.
          val spaces = List.fill(header.length)(' ').mkString
          output ++= Prettyprint.xpp(x.assertions.head)
          var restassertions = x.assertions.tail
          while(restassertions.nonEmpty) {
            output += '\n'
            output ++= spaces
            output ++= Prettyprint.xpp(restassertions.head)
            restassertions = restassertions.tail
          }
          output.toString()
        }
      }))
    fail
  }

  // view the parser abbreviations currently in effect
  def devinput_view_parser_abbrevs : Nothing = {
    val unit_info : Unitinfo = this.get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo

    show_info(SystemCmds.print_parser_abbrevs(sysinfo.sysdatas.dataparserabbrevs,sysinfo.sysabbrevs,sysinfo.sysoptions))
    fail
  }

  // load the parser abbreviations from the file system
  def devinput_load_parser_abbrevs : Devinfo = {
    val unit_info : Unitinfo = this.get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    val ud = this.unitdir(unit_info.unitinfoname)
    val good_specs = this.devinfodvg.getokdevspecs
    val dvg = this.devinfodvg
    val using : List[String] = dvg.devget_unit(this.devinfocurrentunit).specusing

    // Each spec name the current unit uses is looked up among the ok specs of the development
    // graph, and all matches are collected.
    val usedspecs : List[Spec] = using.flatMap(Primitive.assocsndbag(_,good_specs))

    // The union of the used specs' signatures, starting from the empty one, is the signature the
    // abbreviations are loaded against.
    val csig = usedspecs.foldLeft(GlobalSig.empty_sig)((y,x)=>x.specsignature.toCurrentsig.cursig_union(y))

    val abbs : List[(Symbol, List[Expr])] = LoadFct.load_parser_abbreviations_til_ok(ud,false,csig)

    // Duplicate symbols are joined into one entry. The result is installed in the global parser
    // table and stored in the unit's data, so the two agree.
    val abbs2 = ListFct.join_duplicates_assoclist(abbs)
    Parse.set_parser_abbreviations(abbs2)
    val datas = sysinfo.sysdatas.copy(dataparserabbrevs = abbs2)
    this.set_devinfosysinfo(sysinfo.setSysdatas(datas))

  }
  // store the currently active parser abbreviations to the file system
  def devinput_save_parser_abbrevs : Nothing = {
    val unit_info : Unitinfo = this.get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    val datas = sysinfo.sysdatas
    val ud = this.unitdir(unit_info.unitinfoname)
    val file_name = Directory.concdir(ud.truename,GlobalFileDirNames.parser_abbrevs_file_name)

    val existsp = kiv.fileio.file.file_existsp(file_name)
    if(existsp) {
      // If the file exists and the user declines, fail is reached before anything is written.
      if(!Basicfuns.print_confirm(Prettyprint.lformat("A file with parser abbreviations already exists~%in location: ~A~2% Overwrite the existing file (otherwise cancel)?",file_name))) fail
    }

    // The saved text comes from the same formatter used for viewing.
    val abbs = SystemCmds.print_parser_abbrevs(datas.dataparserabbrevs,sysinfo.sysabbrevs,sysinfo.sysoptions)
    kiv.gui.file.overwrite_til_ok(abbs, file_name)

    fail
  }

  // show proof step statistics: per lemma when no proof is open, else for the current proof
  def devinput_statistics : Nothing = {
    val unit_info : Unitinfo = this.get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    val base : Lemmabase = unit_info.unitinfobase
    val tree_info : Treeinfo = unit_info.unitinfotreeinfo
    val c_tree : Tree = tree_info.treeinfotree

    sysinfo.sysstate match {
      case _ : Noproofstate => {
        val tris = for (x  <- base.thelemmas) yield (x.useractions,x.proofsteps,x.lemmaname)
        // Lemmas are listed by user actions, highest first; the summary line with the sums over
        // all lemmas goes in front.
        val so = tris.sortWith((x,y)=>x._1 > y._1)
        val strs = so.map(x=>Prettyprint.lformat("~4A/~4A ~A~%",x._1,x._2,x._3) )
        val suminteraction = ListFct.triple1s(tris).sum
        val sumsteps = ListFct.triple2s(tris).sum
        val sumstr = Prettyprint.lformat("~4A/~4A ~A~%",suminteraction,sumsteps,"<summary>")

        print_info("Proof step statistics (interactions/steps/theorem)",StringFct.concat(sumstr::strs))
        fail
      }
      case _ => {
        IOFunctions.print_statistics(sysinfo.sysopengoals,sysinfo.sysproofsteps,c_tree.interactioncount,
          c_tree.rulescount, c_tree.heuscount)
        fail
      }
    }
  }

  // go back to the latest savedstate, if any
  def devinput_backtrack : Devinfo = {
    val unit_info : Unitinfo = this.get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    // With no saved state, print_info_fail is called; the code after it reads the head of the
    // list.
    if(sysinfo.syssavedstates.isEmpty)
      print_info_fail("Sorry, no more backtrackpoints available!","")
    val rinfo = sysinfo.syssavedstates
    val st = rinfo.head
    val  s_tree = st.savedtree
    val  s_infos = st.savedgoalinfos
    val  s_sysinfo = sysinfo.adjust_backtrack_sysstate(st.savedsysteminfo,s_tree,s_infos)
    val  sysinfo1 = s_tree.update_tree_window(s_infos,s_sysinfo,s_sysinfo.current_proofp,true)

    val recyclep = !sysinfo1.sysoptions.dontrecycletreewindowp

    // Pops the newest saved state and sets backtrackpoints to the number left; for example, three
    // saved states leave two.
    val sysinfo2 = sysinfo1.setBacktrackpoints(rinfo.length - 1).setSyssavedstates(rinfo.tail)

    // The tree window is refocused only when recycling is allowed and its id is positive;
    // otherwise id stays 0.
    val id = if(recyclep) sysinfo2.treewindow
    else 0
    val goal = sysinfo2.currentgoal
    sysinfo2.dlg_send_current_heuristics
    if (id > 0)  DialogFct.focus_proof_tree(id,goal)

    // Both the Systeminfo and the Treeinfo are replaced, the latter with the saved tree and goal
    // infos.
    this.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfotreeinfo = Treeinfo(s_tree,s_infos)))
  }

}
