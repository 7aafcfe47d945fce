package kiv.prog

import kiv.expr._
import kiv.instantiation._
import kiv.kivstate.Devinfo
import kiv.spec._
import kiv.util.{KIVDynamicVariable, Primitive, Typeerror, Usererror}
import kiv.printer.Prettyprint
import scala.collection.mutable.HashMap

import Primitive._
import Prettyprint._

/** Collects labels, the variables visible at them and their assertions while the annotations
  * are extracted from the procedures of a specification. The collected data is kept in dynamic variables
  * and is reset by extractAnnotations. */
object SpecAssertions {

  /** Renames the specification of all annotations of specification oldname to newname. */
  def rename_spec_labassertions(annotations: List[LabelAssertions2], oldname: String, newname: String): List[LabelAssertions2] =
    annotations.map(x => if (x.specname == oldname) x.copy(specname = newname) else x)

  /** Renames the specification of all label ranged assertions of specification oldname to newname. */
  def rename_spec_labelrangedassertions(labassertions: List[LabelRangedAssertions0], oldname: String, newname: String): List[LabelRangedAssertions0] =
    labassertions.map(x => if (x.specname == oldname) x.copy(specname = newname) else x)

  /**
   * Keyed by (specname, instname, label). addLabelAndAssertion always stores the empty instname,
   * so only addAssertions can create entries with a non-empty instname.
   */
  private val speclabels2Assertion =
    new KIVDynamicVariable[HashMap[(String, String, String), (Proc, List[Assertion])]](HashMap())
    // (specname, instname, label) -> the corresponding procedure and assertions
  private val speclabellist = new KIVDynamicVariable[List[(String, String, String)]](List())
  // labels for which annotations exist (in order)
  private val labels2vars = new KIVDynamicVariable[HashMap[String, (Proc, List[Xov])]](HashMap())
  // label -> list of program variables
  private val labellist = new KIVDynamicVariable[List[String]](List()) // list of labels in order
  /** Output parameters of the procedure currently being split. */
  private val alloutvars = new KIVDynamicVariable[List[Xov]](List())

  /** Output parameters of the procedure currently being split. */
  def getAlloutvars = alloutvars.value

  /** Initialize the variables, so that a new specification can be annotated. */
  def reset() = {
    // alloutvars is not cleared here. splitAnnotations overwrites it for each procedure before
    // splitting.
    speclabels2Assertion.value = HashMap()
    speclabellist.value = List()
    labels2vars.value = HashMap()
    labellist.value = List()
  }

  /** Sets the output parameters of the procedure currently being split. */
  def setOutvars(outvars: List[Xov]) = { alloutvars.value = outvars }

  /** Stores the label, the corresponding assertion and its procedure. The label must be unique! */
  def addLabelAndAssertion(label: String, specname: String, callerproc: Proc, assertionlist: List[Assertion]) = {
    if (label == "I4")
      label
    val instname = ""
    // A label may be registered only once per specification. A second Annotated or Labeled3 with
    // the same label name raises a Typeerror.
    if (speclabellist.value contains (specname, instname, label)) //Vorsicht instname
      throw Typeerror("Label " + label + " from specification " + specname + " used several times.")
    else {
      speclabels2Assertion.value += (specname, instname, label) -> (callerproc, assertionlist)
      speclabellist.value :+= (specname, instname, label)
    }
  }

  /** Stores the optcallerproc and an assertionlist for label.
    * If label already exists, a given callerproc must equal the stored one and the assertions are added. */
  def addAssertions(label: String, specname: String, instname: String, callerproc: Option[Proc], assertionlist: List[Assertion])
  = {
    // A label that has no entry yet gets one only if a procedure is given. Otherwise the
    // assertions would have no procedure to belong to.
    speclabels2Assertion.value get (specname, instname, label) match {
      case None => {
        if (callerproc.isEmpty)
          throw Typeerror(xformat("Trying to add assertions to fresh label ~A but procedure of label is missing.", label))
        speclabels2Assertion.value += (specname, instname, label) -> (callerproc.get, assertionlist)
        speclabellist.value :+= (specname, instname, label)
      }
      case Some((oldproc, oldasserts)) => {
        // The procedures are compared only when the caller passes one. With None the stored
        // procedure is kept unchecked.
        if (callerproc.isDefined && oldproc != callerproc.get)
          throw Typeerror(xformat("Trying to add assertions to label ~A but Proc of label differs unexpectedly.", label))
        // The new and old assertions are merged with detunion, so adding the same assertions twice
        // does not duplicate them.
        speclabels2Assertion.value+= (specname, instname, label) -> (oldproc, detunion(assertionlist, oldasserts))
      }
    }
  }

  /** Stores the procedure and the list of variables for label. */
  def addLabelAndVars(label: String, callerproc: Proc, vars: List[Xov]) = {
    // There is no duplicate check here. In recSplit this call is always followed by
    // addLabelAndAssertion, which rejects a repeated label.
    labels2vars.value += label -> (callerproc, vars)
    labellist.value :+= label
  }

  /** Collects the label variables of all subspecifications.
    * Labels without specname get the name of their specification (with a warning). */
  def labvars_speclist(subspecs: List[Spec]) : List[LabelVars1] = {
    def fa(sp: Spec) : List[LabelVars1] = {
      // Only entries with an empty specname are rewritten. Entries that already name a
      // specification keep it.
      if (sp.speclabels exists (_.specname == "")) {
        System.err.println("Warning: Specification " + sp.specname +" has labels without specname.")
        sp.speclabels map( lv => lv match {
          case LabelVars1(oldspecname, optproc, label, xovlist) if oldspecname.isEmpty => LabelVars1(sp.specname, optproc, label, xovlist)
          case _ => lv
        })
      }
      else sp.speclabels
    }
    // detunionmap merges the lists of all subspecifications without duplicates.
    detunionmap(fa _, subspecs)
  }

  /** The annotations of sp; annotations without specname get the name of sp (with a warning). */
  def xannotations (sp : Spec) = {
    // This is the same repair as in labvars_speclist, applied to annotations instead of label
    // variables.
    if (sp.annotations.exists(x => x.specname == "")) {
      System.err.println("Warning: Specification " + sp.specname +" has annotations without specname")
      sp.annotations.map( x => x match {
        case LabelAssertions2(specname, proc, label, assertions) if specname == "" => LabelAssertions2(sp.specname, proc, label, assertions)
        case _ => x
      })
    }
    else sp.annotations
  }

  /** Collects the annotations of all subspecifications. */
  def annotations_speclist(subspecs : List[Spec]) : List[LabelAssertions2] =
    detunionmap (xannotations _, subspecs)

  /** Extract annotations from the procedures.
    * @param specname the name of the current specification.
    * @param rawdecllist list of procedures.
    * @param labassertions the annotations.
    * @param subannotations all annotations in subspecifications (for call.)
    * @param sublabvars all labelvars in subspecifications (for call.)
    * @return the labeled program (every program block after a label in the old program has the label assertions from the spec),
    * the relevant assertions
    */
  def extractAnnotations(specname: String, rawdecllist: List[Anydeclaration],
                         labassertions: List[LabelRangedAssertions0],
                         subannotations : List[LabelAssertions2],
                         sublabvars : List[LabelVars1]):
  (List[Anydeclaration],
   List[LabelAssertions2],
   List[LabelVars1])
  = {
    /* 1) call recSplit for every procedure. SpecAssertions.addLabelAndVars adds for every label its
     * procedure symbol (Proc) and the list of program variables to labels2vars.value
     * 2) For each label for which assertions exist store these assertions in speclabels2Assertion
     *     (must not check Proc. since it is available in speclabels2Assertion together with the label from within recSplit.
     *    Auf weitere Tests muß erstmal verzichtet werden, da nicht sofort klar ist wie sie aussehen sollten.
     * 3) Annotationen fuer Label mit unbekannter Proc. werden ignoriert */

    //delete previous assertions
    reset()

    // This must run before toplabvars is built. The splitting is what fills labellist and
    // labels2vars.
    val decllist = rawdecllist.map((x: Anydeclaration) => splitAnnotations(x, specname))
    // Top-level labels in this specification
    val toplabvars =
      // The result follows the order in which recSplit met the labels.
      for (lbl <- labellist.value) yield {
        val (lblProc, lblVars) = labels2vars.value(lbl)
        LabelVars1(specname, Some(lblProc), lbl, lblVars)
      }
    // Top-level labels come first, so matchedlabelvars sees them before those of
    // subspecifications.
    val speclabels : List[LabelVars1] = toplabvars ::: sublabvars

    for(la@LabelRangedAssertions0(_, instname, labelranges, assertions) <- labassertions;
        LabelRange(fromlabel, tolabel) <- labelranges) {
      val matchedlabvars = la.matchedlabelvars(speclabels)
      // An assertion entry that matches no label is an error and is not silently dropped.
      if(matchedlabvars.isEmpty) {
        if(fromlabel == tolabel)
          throw Typeerror("Label " + fromlabel +" does not exist.")
        else throw Typeerror("Label range " + fromlabel +" -> " + tolabel +" does not match for any label.")
      }
      // Every assertion may use only the variables visible at each label it is attached to.
      for(ass <- assertions ; sl <- matchedlabvars) {
        var illegal_vars = Primitive.detdifference_eq(ass.vars, sl.xovlist)
        if (!illegal_vars.isEmpty) throw Typeerror(xformat("Assertion at label ~A uses illegal variables ~{~A~^, ~}", sl.label, illegal_vars))
      }
      for(LabelVars1(oldspecname, optproc, label, xovlist) <- matchedlabvars) {
        // An empty specname counts as top-level. Such entries are stored under the current
        // specname.
        val toplevel = oldspecname == specname || oldspecname == ""
        if(toplevel) {
          // The label must already have been registered by recSplit. Assertions cannot introduce
          // new top-level labels.
          if(!(speclabels2Assertion.value contains (specname, instname, label))) {
            throw Typeerror(xformat("Label ~A has assertions in specification, but is not defined in procedures.", label))
          }
         addAssertions(label, specname, instname, optproc, assertions)
        }
        else {
          // A subspecification label is accepted only if that subspecification has an annotation
          // for it.
          val optlabassert = subannotations.find(_ match {
            case LabelAssertions2(`oldspecname`, _, `label`, _) => true
            case _ => false
          })
          if(optlabassert.isEmpty) {
            throw Typeerror(xformat("Label ~A has assertions in specification, but is not defined in procedures of subspecifications.", label))
          }
          // Without a procedure, addAssertions would throw for a fresh key, so the assertion is
          // skipped with a warning.
          if(optproc.isEmpty) {
            System.err.println("Ignoring assertion for label " + label + " since procedure symbol is missing from annotation in subspecification.")
          }
          else addAssertions(label, oldspecname, instname, optproc, assertions)
        }
      }
    }
    
    
    // collect the modified assertions
    val topannotations =
      // The annotations are produced in registration order. Each one is re-tagged with the current
      // specname, even if it was stored under a subspecification name.
      for (key <- speclabellist.value) yield {
        val (_, _, lbl) = key
        val (proc, assertions) = speclabels2Assertion.value(key)
        LabelAssertions2(specname, proc, lbl, assertions)
      }

    // Annotations of subspecifications are added after the top-level ones, without duplicates.
    val allannotations = Primitive.detunion(topannotations, subannotations)

    (decllist, allannotations, speclabels)
  }

  /** Splits the annotations in the procedure of decl into labels and registers their variables and assertions. */
  def splitAnnotations (decl : Anydeclaration, specname : String) : Anydeclaration = {
    var pdann = decl.declprocdecl
    var prg = pdann.prog
    val fpl = pdann.fpl
    val vars = fpl.fvalueparams ++ fpl.fvarparams
    // This must be set before recSplit, which reads it through getAlloutvars to decide which
    // assigned variables become visible.
    setOutvars(fpl.foutparams)
    // Only value and var parameters are visible at the start. Output parameters become visible
    // once they are assigned.
    val (prglab, vl) = prg.recSplit(vars, specname,pdann.proc)
    val pdlab = pdann copy (prog = prglab)
    val newDecl = decl match {
      case decl : Declaration => Declaration(decl.declname, pdlab, decl.declcomment)
      case decl : LabOpdecl => LabOpdecl(decl.declname, decl.optlabel, pdlab, decl.labdecltype, decl.optaction, decl.contract, decl.declcomment)
      case decl : Extdeclaration => Extdeclaration(decl.declname, pdlab, decl.declpropertylist, decl.declcomment)
      case decl : Opdeclaration0 => Opdeclaration0(decl.declname, pdlab, decl.decltype, decl.contract, decl.declcomment)
    }
    // The rebuilt declaration keeps the source location and preprog of the old one.
    newDecl.location = decl.location
    newDecl.preprog = decl.preprog
    newDecl
  }

  /** The assertions for label in callerproc, taken from the data specification of devinfo. */
  def specassertionsforlabel(label : String, callerproc: Proc, substlist : Substlist, devinfo:Devinfo) : List[Assertion] = 
    specassertionsforlabel(label, callerproc, substlist, devinfo.devinfosysinfo.sysdatas.dataspec)

  /** The assertions for label in callerproc from the_spec; they must only use variables of substlist. */
  def specassertionsforlabel(label : String, callerproc: Proc, substlist : Substlist, the_spec:Spec) : List[Assertion] = {
     // Only the first annotation with this procedure and label is used.
     val optassertions = the_spec.annotations.find {
        case LabelAssertions2(_, `callerproc`, `label`, _) => true
        case _ => false
      }
      // A label without annotations yields no assertions rather than an error.
      val assertions = if(optassertions.isEmpty) List() else optassertions.get.assertions
      
      for(assertion <- assertions) {
          // Every assertion may use only variables that the substitution replaces.
          if(!Primitive.subsetp_eq(assertion.vars, substlist.suvarlist)) throw Usererror(xformat("Internal error: Illegal assertion ~A for " +
            "substitution ~{~A~^, ~} -> ~{~A~^, ~}", assertion, substlist.suvarlist, substlist.sutermlist))
      }
    
      assertions
  }

  /** Helper function for recSplit on sequences p1;...;pn. <br>
    * This function is needed instead of
    * \texttt{ps mapfoldl[vars] p.recSplit} since recSplit must forward the set of variables which can be assigned.
    *  E.g. consider "Let x:=... in While... (call annotated using x) .. end" and in annotation of call we cannot
    *  instantiate x since x is bound by the let. */
  def recSplit_sequential (vars: List[Xov], specname: String, callerproc:Proc,ps : List[PExpr]) : (List[PExpr], List[Xov]) = {
    def h (vars : List[Xov], ps : List[PExpr]) : (List[PExpr], List[Xov]) = {
      // This requires a non-empty ps, which the caller checks before starting.
      if (ps.tail.isEmpty) {
	    val (rp, w) = ps.head.recSplit(vars, specname, callerproc)
	  (List(rp), w)
      }
      else {
	    val (rp1, w1) = ps.head.recSplit(vars, specname, callerproc)
	    //add the output variables which may have been assigned ...
	    val vars0 = detunion_eq(vars, detintersection_eq(w1, getAlloutvars))
	    // Later elements see the output variables assigned by earlier ones. Example: vars [x],
	    // outputs [r], w1 [r, y] gives vars0 [x, r].
	    val (rp2, w2) = h(vars0, ps.tail)
        val w = Primitive.detunion_eq(w1, w2)
        (rp1 :: rp2, w)
        }
    }
    if(ps.isEmpty) (List(),List() )  else h(vars, ps)
  }
}
