/*
 * Commands that show the current unit's lemma base to the user: a lemma dependency graph sent to
 * the graphical front end, an HTML dependency table, details of chosen theorems, and a readable
 * dump written to a file. Each command reads the unit through get_unitinfo and hands the lemmas to
 * IOFunctions, DialogFct or DialogFactory. Each then ends with fail, so its Nothing result never
 * returns normally. Both graph commands build their graph in devinput_show_lemmagraph_lemmas, and
 * devinput_show_lemma passes the chosen names to devinput_show_lemma_arg.
 */
package kiv.lemmabase

import kiv.communication.{AxiomGraphEdge, AxiomGraphNode, ShowAxiomDependenciesGraphEvent}
import kiv.fileio.GlobalFileDirNames
import kiv.gui.{DialogFactory, DialogFct, IOFunctions}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns.{fail, show_info_fail}
import kiv.util.Primitive._
import kiv.project.Specname
import kiv.lemmabase.LemmainfoList._

trait ShowLemmasDevinfo { this: Devinfo =>

  def devinput_show_lemmagraph_arg(toplemnames: List[String]): Nothing = {
    val unitInfo = get_unitinfo
    val sysinfo = unitInfo.unitinfosysinfo
    val base = unitInfo.unitinfobase
    val alllems = base.thelemmas
    // Only lemmas whose names are in the all_transused_lemmas result for the given top names go
    // into the graph.
    val shownlemnames = alllems.all_transused_lemmas(toplemnames)
    val shownlems = alllems.filter(x => shownlemnames.contains(x.lemmaname))
    val unitFile = unitfile(unitInfo.unitinfoname)    
    devinput_show_lemmagraph_lemmas(shownlems, unitFile)
  }
  
  def devinput_show_lemmagraph(): Nothing = {
    val unitInfo = get_unitinfo
    val lemmaBase = unitInfo.unitinfobase
    val unitFile = unitfile(unitInfo.unitinfoname)
    val lemmas = lemmaBase.thelemmas
   
    devinput_show_lemmagraph_lemmas(lemmas, unitFile)
  }

  def devinput_show_lemmagraph_lemmas(lemmas: List[Lemmainfo0], unitFile: String): Nothing = {
    // Each lemma gives one node holding its Lemmainfo0 and one edge from its name to each name in
    // usedlemmas; unzip then splits the pairs into the node list and a list of edge lists.
    val (lemmaNodes, edgeslist) = (lemmas map (lemma => {
      val thisLemmaName = lemma.lemmaname
      val dependsOn = lemma.usedlemmas
      val node = AxiomGraphNode(thisLemmaName, unitFile, Some(lemma))
      val edges = dependsOn map (x => AxiomGraphEdge(thisLemmaName, x))
      (node, edges)
    })).unzip
    val edges = edgeslist.flatten
    // used lemmas that are not among the given lemmas still get a node
    val nodesForNonExistingLemmas = edges.map(_.target).distinct flatMap (target => {
      // Example: given A (uses B, C) and B, only C lacks a node, so C gets a placeholder with
      // None; distinct keeps a target used twice from getting two placeholders.
      if (!lemmaNodes.exists(_.id == target))
        Some(AxiomGraphNode(target, unitFile, None))
      else
        None
    })
    val nodes = lemmaNodes ++ nodesForNonExistingLemmas
      
    val event =
      // Every call sends a freshly built AxiomGraphUpdate together with the whole node and edge
      // lists.
      new ShowAxiomDependenciesGraphEvent(unitFile, nodes, edges, new kiv.graph.AxiomGraphUpdate())
    DialogFactory.getInstance.jkiv_send_scala(event)
    fail
  }

  def devinput_view_lemma_base: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    IOFunctions.print_lemmabase(unit_info.unitinfoname, base, sysinfo.provedstatep)
    fail
  }

  def devinput_view_lemma_dependencies: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    // The result pairs the rows (name, status, all-subs-proved flag, used lemmas) with the names
    // that the topological sort reported as cyclic.
    val dep_res_cyc = base.compute_lemma_dependency_list(sysinfo.sysdatas.lemmahierarchy)
    val dep_res = dep_res_cyc._1
    val letter_length = maxlist(dep_res map (x => x._1.length))
    // Each row becomes one HTML table row: the status cell is green for proved and pink for
    // invalid, and the all_subs_proved marker appears only when the flag is true.
    val lems1 = dep_res map (x =>
                              lformat("<tr><td><div style=\"padding-left:20px;\">~A</div></td><td>~A</td><td width=\"50px\">~A</td><td>~A</td></tr>",
                                      x._1,
                                      x._2 match {
                                        case "proved" => lformat("<div style=\"background-color:#9aff9a\">~A</div>", x._2)
                                        case "invalid" => lformat("<div style=\"background-color:#ffb6c1\">~A</div>", x._2)
                                        case _ => x._2},
                                      if(x._3) lformat("<div style=\"background-color:#9aff9a;padding-left:20px;padding-right:20px;\">~A</div>", "all_subs_proved")
                                      else "",
                                      x._4))
    // The cycle note is added only when the sort reported cyclic entries; their names are laid out
    // by format_stringlist.
    val str2 = if(dep_res_cyc._2.isEmpty) ""
               else lformat("~2%The following theorems contain a cycle:~2%~A",
              IOFunctions.format_stringlist(5, dep_res_cyc._2 map (_._1)))
    DialogFct.display(lformat("Dependency list for ~A", unit_info.unitinfoname.pp_unitname),
                      lformat("<HTML>~%" +
                        "<P style=\\\"font-size:12px;\\\"><b>(Higher entry may depend on lower.)</b>~2%~\n" +
                        "                                           <TABLE BORDER=\\\"2\\\" frame=\\\"box\\\" rules=\\\"all\\\">~%" +
                        "~{~A~%~}~%</TABLE>~2%~A~2%</P></HTML>~%",
                        lems1, str2))
      fail
  }

  def devinput_show_lemma_arg(what : List[String]) : Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    IOFunctions.display_some_linfos (what, sysinfo.sysdatas.provedstatelocks, sysinfo.is_specpt, sysinfo.sysoptions, base)
    fail
  }

  def devinput_view_speclemma_arg(lem_name : String, spec_name : String, inst_name : String) : Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val datas = sysinfo.sysdatas
    // An empty spec_name selects the current unit's base; otherwise the base is looked up first by
    // spec name among the speclemmabases, then by instance name inside it.
    val base = if (spec_name == "") unit_info.unitinfobase
               else find((instlb : Instlemmabase) => instlb.instlbname == inst_name,
          find((speclb : Speclemmabase) => speclb.speclbname == spec_name, datas.speclemmabases).
            speclbbases).instlbbase
    val provedstatelocks = if(spec_name == "") sysinfo.sysdatas.provedstatelocks
    else {
      // The proved-state locks of another specification are loaded from that specification's unit
      // directory instead of the current unit's.
      val dir = unitdir(Specname(spec_name))
      kiv.gui.file.load_provedstatelocks_til_ok(dir)
    }
    IOFunctions.display_some_linfos (List(lem_name), provedstatelocks, true, sysinfo.sysoptions, base)
    fail
  }

  def devinput_show_lemma : Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val data = sysinfo.sysdatas
    // The first components of provedstatelocks, which count as uses when deciding which theorems
    // are unused.
    val pused_lems = fsts(data.provedstatelocks)
    val golem = base.thelemmas sortBy (_.lemmaname)
    if (golem.isEmpty)
      show_info_fail ("This base contains no theorems.")
    val tris = golem map (x => (x.lemmaname, x.lemmagoal, x.lemmacomment))
    // A theorem is unused when no lemma in this base uses it and its name does not appear in
    // provedstatelocks.
    val unused_lems = golem filter
        (x => base.users_of(x.lemmaname).isEmpty && !pused_lems.contains(x.lemmaname))
    val unused_names = unused_lems map (_.lemmaname)
    // read_lemmaname returns a 1-based index into tris, which shares golem's sorted order: picking
    // the third entry gives golem(2). When unused theorems exist, they are offered as a separate
    // group in a multi-selection dialog.
    val res = if(unused_names.isEmpty) List(golem((IOFunctions.read_lemmaname ("Show which theorem? (No unused theorems.)", tris, sysinfo.is_specpt))._1 - 1).lemmaname)
    else IOFunctions.read_lemmanames_pre("Show which theorem?", (List(("### Unused theorems ###", unused_names, false))), false, tris, true)
    devinput_show_lemma_arg(res)
  }

  def devinput_print_lemmas_readable: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    // The target path is the module directory's truename with the sequents file name appended
    // directly.
    val file = Prettyprint.lformat("~A~A", sysinfo.sysdatas.moduledirectory.truename, GlobalFileDirNames.sequents_file_name)
    DialogFct.write_status(Prettyprint.lformat("Saving to ~A", file))
    IOFunctions.print_lemmas_readable (file, sysinfo.sysdatas.provedstatelocks, sysinfo.is_specpt, base)
    sysinfo.restore_line
    fail
  }

}
