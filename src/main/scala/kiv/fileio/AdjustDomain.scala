/**
Adjust the implicit domain part of operations in saved proof files
to the operations of the specification.
*/

package kiv.fileio

import java.io.File

import kiv.expr.{Expr, Op, Type}
import kiv.signature.GlobalSig
import kiv.spec.Spec
import kiv.util.{Fileerror, HashFct, StringFct}
import kiv.printer.Prettyprint.xpp
import kiv.project.DevgraphFct.load_devgraph_til_ok

object AdjustDomain {

    def main(args: Array[String]) {
	convertProject("?/lib/localsig-basic")
    }

    // Maps each loaded Op to its replacement, so repeated loads of the same operation return the
    // cached result and log only once.
    var seenConversions = new scala.collection.mutable.HashMap[Op, Op]
    // Holds the candidate ops of the current specification, keyed by symbol; one symbol may map to
    // several ops.
    var convOps    = new scala.collection.mutable.HashMap[Symbol,List[Op]]

    // Must run before a specification's files are loaded: both tables are reset here, so
    // conversions never carry over from one specification to the next.
    def initSpec(sp : Spec) {
	seenConversions = new scala.collection.mutable.HashMap[Op, Op]
	convOps    = new scala.collection.mutable.HashMap[Symbol,List[Op]]
	sp.specops. foreach ((op) => HashFct.hashtableadjoin_eq (op.opsym, op, convOps))
	sp.specpops.foreach ((op) => HashFct.hashtableadjoin_eq (op.opsym, op, convOps))
    }

    // Replaces the constructor entry for Op in Load with the conversion below, so every loaded Op
    // passes through it.
    def initConvert() {
	Load.convertpop = true
	Load.constrtable -= "kiv.expr.Op"
	Load.convtable   += ("kiv.expr.Op" -> convertLoadOp())
    }

    def convertLoadOp(): (Int, Array[AnyRef] => AnyRef) =
	(4, (fields: Array[AnyRef]) => {
	    val sym           = fields(0).asInstanceOf[Symbol]
	    val ty            = fields(1).asInstanceOf[Type]
	    val prio          = fields(2).asInstanceOf[Int]
	    val dom           = fields(3).asInstanceOf[Option[Expr]]
	    val origop        = new Op(sym, ty, prio, dom)
	    // A cache hit returns the earlier replacement unchanged.
	    val optseenop     = seenConversions.get(origop)
	    if (!optseenop.isEmpty)
		optseenop.get
	    else {
	    /* determine new op */
	    val newops        = if (GlobalSig.is_predef_op(origop)) List(origop)
				else
				    // Predefined ops are kept as they are; any other op matches specification ops
				    // with the same symbol, type and priority, whatever their domain.
				    convOps.getOrElse (sym, List()).
				    filter ((op1) => op1.typ == ty && op1.prioint == prio)
	    // Zero or several matches keep the loaded op and print a warning; exactly one match yields
	    // the specification's op, and with it that op's domain.
	    val newop         = if (newops.isEmpty)
				{
				    System.err.println ("Operation " + sym.name + " : " + ty.pp_type +
					" is not over specification. Not converting");
				    origop
				}
				else if (newops.length > 1)
				{
				    System.err.println ("What's that: operation " + sym.name + " : " + ty.pp_type +
					" has several entries in specification. Not converting");
				    origop
				}
				else newops.head
	    // The result is cached even when it is unchanged, so each warning appears at most once per
	    // specification.
	    seenConversions += (origop -> newop)
	    /* info */
	    if (newop.optdomain != dom)
		// This is printed only when the domain really changes; an empty domain prints as total.
		System.out.println ("Converting domain of " + sym.name + " : " + ty.pp_type +
		    " from " + (if (dom.isEmpty) " (total)" else xpp(dom.get)) +
		    " to " + (if (newop.optdomain.isEmpty) " (total)" else xpp(newop.optdomain.get)))
	    newop
	    }
	  }
	)

  /* Conversion */

    def convertProject (projectPath : String) {
	file.cd(projectPath)
	val devgraph = load_devgraph_til_ok
	initConvert()
	val speclist = devgraph.devspeclist
	// Library units are skipped; every other unit is converted.
	speclist.foreach (du =>
	    if (!du.libp)
		convertSpec (du, projectPath)
	  )
	println ("Done converting project: " + projectPath)
    }

    def convertSpec (du : kiv.project.Devunit, projectPath : String) {
	val optsp       = du.specspec
	val specname    = du.specname
	optsp match {
	    case None     =>
		System.out.println ("Not converting " + specname + "(not installed)")
	    case Some(sp) =>
		// Runs before any file of this specification is loaded, because convertLoadOp reads the
		// tables it fills.
		initSpec(sp)
		System.out.println ("Converting " + specname)
		val specProofdir = projectPath + "/specs/" + specname + "/proofs/"
		val fileList     = file.list_directory(specProofdir)
		fileList.foreach (filename => {
		    // Trailing digits are stripped, so numbered proof files still match the suffixes; Base
		    // is only matched by its exact name.
		    val filename0 = StringFct.trim_final_digits(filename)
		    if (filename == "Base" ||
			filename0.endsWith("-proof") ||
			filename0.endsWith("-proof-info"))
			convert(specProofdir + filename)
		  })
	  }
    }

  /* loads the file and saves it again via a temporary file */
  def convert(filename: String): Boolean = {

    System.out.println ("Converting " + filename)

    val trueFilename = file.true_filename(filename)
    val filecontent  = file.load_obj (None, trueFilename)

    val tmpname = trueFilename + ".tmp"
    val tmpfile = new java.io.File(tmpname)

    // An existing temporary file stops the conversion before anything is written, so a leftover
    // file is never overwritten.
    if (tmpfile.exists)
      throw new Fileerror("(I'm trying to save the file " + filename + " by creating the temporary file " + tmpname + ".\n" +
		      "However, a file with this name already exists, perhaps from a " +
		      "previous, and failed, save attempt.\nPlease check the status of the file, remove " + 
		      tmpname + " manually (not " + filename + "), and try again.\n" :: Nil)

    // The old file is deleted before the rename, and the method returns renameTo's result; any
    // exception is rethrown as a Fileerror.
    try {
      file.save_obj(filecontent, tmpname)
      val file1 = new File(trueFilename)
      if (file1.exists) file1.delete
      tmpfile.renameTo(file1)
    } catch {
      case z: Throwable => throw Fileerror(z.toString::Nil)
    }
  }

}
