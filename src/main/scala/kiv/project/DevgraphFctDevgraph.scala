/*
 * Saves a development graph to disk and answers queries about which specifications use which.
 * Saving writes a copy marked unmodified into the directory, along with a table of its library
 * units. It then stores the saved file's write date, which devgraph_unmodifiedp later compares
 * against the file on disk. The queries start from each specification's specusing list. Some build
 * a name-to-used-names graph and order it with dependinglist; others look names up with
 * devget_spec and keep the names already handled, so that shared or cyclic uses are visited once.
 */
package kiv.project

import kiv.editor.EditorLauncher
import kiv.fileio.GlobalFileDirNames._
import kiv.fileio._
import kiv.gui.IOFunctions._
import kiv.gui.file._
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.util.Primitive._
import kiv.util._

trait DevgraphFctDevgraph {
  self: Devgraph =>

  def create_library_info: String = {
    // Each library unit gives a row of its name, its kind and its library name; units that are not
    // library units reach fail and get no row, and the specification rows come before the module
    // rows.
    val lib_specs = mapremove((dev_spec: Devspec) => if (dev_spec.libp) List(dev_spec.specname, "     spec     ", dev_spec.libname) else fail, this.devspeclist)
    val lib_mods  = mapremove((dev_mod: Devmod) => if (dev_mod.libp) List(dev_mod.modname, "     module   ", dev_mod.libname) else fail, this.devmodlist)
    format_table(lib_specs:::lib_mods)
  }

  def save_devgraph_dir_til_ok(dir: Directory): Devgraph  =
    {val file1 = Directory.concdir(dir.truename,devgraph_file_name)
     Directory.concdir(dir.truename,devgraph_status_file_name)
     val lib_file = Directory.concdir(dir.truename,library_info_file_name)
     // The copy marked unmodified is what gets written and returned, so the saved graph and its
     // file agree.
     try {val dvg = this.setDevmodified(false)
          kiv.fileio.file.save_obj(dvg, file1)
          overwrite_til_ok(dvg.create_library_info, lib_file)
          // update editor devgraph connection path
          EditorLauncher.updateDevgraph(kiv.fileio.file.resolveKIVPath(file1).getPath)
          // Storing the file's own write date is what lets devgraph_unmodifiedp report true right
          // after a save.
          dvg.setDevdate(kiv.fileio.file.file_write_date(file1))}
     catch {case x: Fileerror =>
       // A declined prompt ends the save by failure; an accepted one retries the whole save
       // recursively, as often as the user confirms.
       if (!print_confirm(lformat("I can't save the development graph in file ~A~2%~A~2%Try to save it again?", file1, x)))
         fail
       save_devgraph_dir_til_ok(dir)}}

  def save_devgraph_til_ok: Devgraph = save_devgraph_dir_til_ok(Directory(""))

  def devgraph_unmodifiedp: Boolean = {
    // A missing or unreadable file counts as date 0, which matches only when devdate is also 0.
    val longtime = try {kiv.fileio.file.file_write_date(devgraph_file_name)} catch {case _: Throwable => 0L}
    val modokp = (longtime == devdate)
    modokp}

  def specs_To_graph: List[(String,List[String])] =
    this.devspeclist.map(x => (x.specname,x.specusing))

  /** The units of the graph (pairs of a name and the names it uses), each before the names it uses. */
  def dependinglist(graph: List[(String,List[String])]): List[String] = {
    val usesmap = graph.toMap
    val seen = scala.collection.mutable.Set[String]()
    val order = scala.collection.mutable.ListBuffer[String]()
    // post-order over the used names puts each name after all names it uses (cycles are cut)
    def visit(n: String): Unit =
      if (!seen.contains(n)) {seen += n; usesmap.getOrElse(n, Nil).foreach(visit); order += n}
    graph.foreach(p => visit(p._1))
    // The post-order lists used names first, so reversing puts users first: for A using B and B
    // using C, the visits record C, B, A and the result is A, B, C.
    order.toList.reverse
  }

  /** The names that use one of names, directly or through others. */
  def transusersof(names: List[String], graph: List[(String,List[String])]): List[String] = {
    def users_h(todo: List[String], found: List[String]): List[String] =
      if (todo.isEmpty) found
      else {val new_users = graph.filter(p => p._2.contains(todo.head) && !found.contains(p._1)).map(_._1)
            users_h(todo.tail ::: new_users, found ::: new_users)}
    users_h(names, Nil)
  }

  /** names and their transitive users, each before the names it uses. */
  def dependinglist_on(names: List[String], graph: List[(String,List[String])]): List[String] = {
    val deps = detunion(names, transusersof(names, graph))
    // The names that are not keys of the graph are placed at the end.
    dependinglist(graph).filter(deps.contains) ::: names.filterNot(n => graph.exists(_._1 == n))
  }

  def devfind_allspecs_sorted: List[String] =
    // Reversed, so each specification comes after every specification it uses.
    dependinglist(this.devspeclist.map(dev_spec => (dev_spec.specname,dev_spec.specusing))).reverse

  def specusingand(dev_spec: Devunit): List[String] =
    {val spec_name = dev_spec.specname
     val sus = dev_spec.specusing
     // imports of the modules that export this specification
     val mo_specs = if (dev_spec.specstatus.unitcreatedp) Nil
                    else mapremove((dev_mod: Devmod) => if (dev_mod.modexport==spec_name)
                                                        dev_mod.modimport
                                              else fail, this.devmodlist)
     detunion(sus,mo_specs)}

  def specusingnames(spec_name: String): List[String] =
    devget_spec(spec_name).specusing

  def devallusingpairs2(dvnums: List[String], already_done: List[String]): List[(String,String)]=
    if (dvnums.isEmpty) Nil
    else if (already_done.contains(dvnums.head))
         devallusingpairs2(dvnums.tail,already_done)
    else {val dvnum = dvnums.head
          val us = devget_spec(dvnum).specusing
          val us_pairs = us.map(x => (dvnum,x))
          // Each result pair is (user, used); the used names join the worklist and dvnum is marked
          // done, so every specification contributes its pairs once.
          detunion(us_pairs,devallusingpairs2(detunion(us,dvnums.tail),dvnum::already_done))}

  def devallusing_rec(specnames: Set[String], already_done: Set[String]): Set[String] =
    if (specnames.isEmpty) Set()
    else {
      val specname = specnames.head
      val tlspecnames = specnames.tail
      if (already_done.contains(specname))
        devallusing_rec(tlspecnames, already_done)
      else {val us = devget_spec(specname).specusing
            // The result is the names reachable through specusing: for A using B and B using C,
            // devallusing("A") is {B, C}, without A unless a cycle returns to it.
            devallusing_rec(tlspecnames ++ us, already_done + specname) ++ us}}

  def devallusing(specname: String): Set[String] =
    devallusing_rec(Set(specname), Set())

  def devallusingnames(spec_names: Set[String]): Set[String] =
    devallusing_rec(spec_names, Set())

  def divide_specs_dvg_h(poslist: List[String], reslist: List[String]): List[String] =
    if (poslist.isEmpty) reslist
    else {val spname = poslist.head
          val spname_req = devget_spec(spname).specusing
          // Unlike devallusing, the collected list also contains the starting names.
          divide_specs_dvg_h(detunion(spname_req,poslist.tail),detunion(spname::Nil,reslist))}

  def divide_specs_dvg(req_specs: List[String], exclude_specs: List[String]): (List[(String,kiv.spec.Spec)], List[(String,kiv.spec.Spec)]) =
    {val all_reqps = divide_specs_dvg_h(req_specs,Nil)
     val rem_poss = detdifference(devspecnames, all_reqps)
     val req_1 = detdifference(all_reqps,exclude_specs)
     val rem_1 = detdifference(rem_poss,exclude_specs)
     (req_1.map(x => {val ds = devget_spec(x); (ds.specname,ds.specspec.get)}),
      rem_1.map(x => {val ds = devget_spec(x); (ds.specname,ds.specspec.get)}))}

  def devallusersof(spec_name: String): List[String] =
    transusersof(List(spec_name), specs_To_graph)

  def devusersof(spec_name: String): List[String] =
    devspeclist.flatMap(ds => if (ds.specusing.contains(spec_name)) Some(ds.specname) else None)

  def devdependinglist(spec_name: String): List[String] =
    dependinglist_on(List(spec_name), specs_To_graph).reverse

  def devdependinglistsome(spec_names: List[String]): List[String] =
    dependinglist_on(spec_names,specs_To_graph).reverse

  def devsortspecs(nums: List[String]): List[String] = {
    // Names that occur in no using pair are left out by the sort and are appended unsorted.
    val spes = kiv.util.TopsortFct.topsort(devallusingpairs2(nums,Nil))._1
    val miss = detdifference(nums,spes)
    spes:::miss}

  def sort_specnames_hier: List[String] =
    {val dev_specs = this.devspeclist
     val length = dev_specs.length
     val gra = Map2((n: String, dev_spec: Devspec) => (n, dev_spec.specusing), this.devspecnames, dev_specs)
     // Each hierarchy level is sorted by name and loses its unitcreatedp specifications before the
     // levels are joined.
     val hie = GraphFct.graph_hier_up(gra)
     val ns = hie.map(x => sort_strings(mapremove((y: String) => {val dev_spec = devget_spec(y)
                                                        if (dev_spec.specstatus.unitcreatedp) fail
                                                        dev_spec.specname}, x)))
     ns.flatten}

  def all_proved_project_dvg: Nothing =
    {val test = this.devspeclist.forall(x => x.devspec_provedp) &&
             this.devmodlist.forall(x => x.devmod_provedp)
     // Both branches end in print_info_anyfail, and the Nothing result type means the method never
     // returns normally.
     if (test) print_info_anyfail("It is all done, man.", "It is all done.")
     else print_info_anyfail("Some units are not in the proved state, but don't give up!", "")}
}
