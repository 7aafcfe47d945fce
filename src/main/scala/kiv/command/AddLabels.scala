/*
 * Lets the user label a procedure of a data ASM specification by rewriting that specification's
 * source text. The first entry point asks which declaration lemma to use and passes its name to
 * the second. The second checks the lemma, proposes label names derived from the procedure name
 * and lets the user pick one through a dialog checked by LabelInputValidator. It then re-parses
 * the unit's specification.utf8, labels the matching declarations and writes the result to
 * newspecification.utf8, leaving the original file untouched.
 */
package kiv.command

import kiv.communication.StringInputValidator
import kiv.fileio.Directory
import kiv.kivstate.{Devinfo, Unitinfo}
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.parser.PreDataASMSpec
import kiv.spec.DataASMSpec7
import kiv.util.{Basicfuns, MoreStringFct, Usererror}

//Hints: For finding the specification a dvg is needed: val dvg = devinfodvg, then good_specs = dvg.getokdevspecs,
//then theduginfo = dvg.get_spec_dvg(oriunitname.name).

trait AddLabelsDevinfo {
  // The self type gives both methods direct access to Devinfo members such as get_unitinfo,
  // devinfocurrentunit and devinfodvg.
  this : Devinfo =>
  def devinput_add_labels : Devinfo  = {
    import Basicfuns._
    val unit_info : Unitinfo = get_unitinfo
    val unit_name = devinfocurrentunit
    //gather info
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val possiblelinfos = base.thedecllemmas
    val possibleprocs : List[String] = possiblelinfos.map (x=> x.lemmagoal.goaldecl.proc.procsym.name)
    //ask which procedure to label
    if (possiblelinfos.isEmpty) throw
      print_info_anyfail("Add Labels", "There are no procedures to label in " + unit_name.pp_unitname)
    // The button index is 1-based, hence ix-1 when picking the lemma.
    val (ix,_) = OutputFunctions.print_buttonlist("Add Labels", "Add labels to which procedure?", possibleprocs)
    val lemname = possiblelinfos(ix-1).lemmaname
    devinput_add_labels_arg(lemname)
  }


  def devinput_add_labels_arg (lemname : String) : Devinfo = {
    import Basicfuns._
    val unit_info : Unitinfo = get_unitinfo
    val unit_name = devinfocurrentunit
    //gather info
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val spec = sysinfo.sysdatas.dataspec
    // The cast on the next line relies on this check.
    if (! spec.dataasmspecp) throw Usererror("Can only add labels to a specification that is a DataASMSpec")
    val asmname0 = spec.asInstanceOf[DataASMSpec7].name.name //used for cutting it off
    val optlinfo = base.thelemmas find (x=> x.lemmaname == lemname)
    if (optlinfo.isEmpty) throw print_info_anyfail("Add Labels", "Cannot find lemma named " + lemname + " in " + unit_name.pp_unitname)
    val linfo = optlinfo.get
    if (! linfo.lemmagoal.declgoalp) throw print_info_anyfail("Add Labels", "Lemma named " + lemname + " in " + unit_name.pp_unitname + " is not a procedure declaration.")
    if (! linfo.isUnlabeledDecllemma) throw print_info_anyfail("Add Labels", "Lemma named " + lemname + " in " + unit_name.pp_unitname + " is already labelled")
    val procdecl = linfo.lemmagoal.goaldecl
    val procname0 = procdecl.proc.procsym.name
    // Removes the ASM name plus an underscore, so asm Foo and procedure Foo_step give step.
    val procname1 = if (MoreStringFct.string_begins_with(procname0, asmname0 + "_")) MoreStringFct.string_postfix(procname0, asmname0 + "_") else procname0
    val procname = kiv.util.StringFct.trim_final_digits(procname1)
    // If procname is step#, the proposals are step and step#, and the next step adds Step#. A name
    // that already starts upper case gets no extra entry.
    val proposedprocnames0 = if (procname.last == '#') List(procname.init, procname) else List(procname)
    val proposedprocnames = proposedprocnames0 ::: (if (procname.head.isUpper) List() else
      List(procname.substring(0,1).toUpperCase + procname.substring(1)))
    //let user choose a name
    val forbiddens = List()
    val title = "Label Name"
    val lbl = "Type or select a label to use for procedure " + procname
    val validator = LabelInputValidator(forbiddens)
    val argli = proposedprocnames.zip(proposedprocnames)
    val labelname = DialogFct.select_elem(title, lbl, argli, validator, true)
    //load and modify specification and write newspecification to file
    val dir = unitdir(unit_name)
    val file_name = Directory.concdir(dir.truename,"/specification.utf8")
    val dvg = devinfodvg
    val good_specs = dvg.getokdevspecs
    val theduginfo = dvg.get_spec_dvg(unit_name.name)
    val str0 = kiv.fileio.file.read_file_into_string(file_name)
    // Every character with code 13 becomes a space before parsing.
    val str = str0.replace(MoreStringFct.int_To_char(13), " ")
    val (prespec, toSpecfun) = kiv.parser.Parse.parse_prespec(str, good_specs)
    val loadedsp = toSpecfun(unit_name.name)
    var text = str
    prespec match {
      case spec: PreDataASMSpec =>
        for (dec <- spec.declsWA.flatMap(x=> x.preASMDecls))
          // Compares against procname1, the name with the ASM prefix removed but before
          // trim_final_digits. Every matching declaration is labelled in turn.
          if (dec.procsym.sym.name == procname1) {
            text = kiv.parser.LabelPreProg.labelPreProg(text, dec.preprog, labelname)
          }
        kiv.fileio.file.overwrite(text, dir.truename + "/newspecification.utf8")
        // The success message is raised as a thrown info failure, so this path never returns a
        // Devinfo.
        throw print_info_anyfail("Add Labels", "New specification has been written to newspecification.utf8.\n                    Please check and move to specification.utf8, then reload the specification")
      case _ => throw Usererror("Can not add labels to a specification that is not a DataASMSpec")
    }
  }

  case class LabelInputValidator(existing_names : List[String]) extends StringInputValidator {
    /**
     * Returns the accepted name with an empty second string. A rejected name throws an Exception
     * carrying the message.
     */
    override def validate(name : String): (String, String) = if (existing_names.contains(name))
    {throw new Exception("This label is already used.")
    } else if (name.last.isDigit) {
      throw new Exception("Label should not end with a number.")
    } else (name, "")
  }

}
