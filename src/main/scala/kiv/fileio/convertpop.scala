/*
 * Rewrites a project's stored proof files so that the operations saved in them are replaced by the
 * operations the current specifications declare. initConvert swaps the loader for kiv.expr.Op to
 * convertLoad, which looks each loaded op up in the shared maps theMap and theidMap. Those maps
 * must be filled before files are converted: convertSpec fills them through prepare_partialspecops
 * and mkopmap, and adjustSpec fills them by pairing old and new partial ops by position. convert
 * then loads each proof file and writes it back through a temporary file.
 */
package kiv.fileio

import kiv.expr.Op
import kiv.project.Create
import kiv.project._
import kiv.project.DevgraphFct._
import kiv.util.StringFct._
import kiv.util._
import kiv.printer.Prettyprint._

object convertpop {

  /**
   * Runs a full conversion on one fixed project path.
   */
  def main(args: Array[String]) {
    val path = "?/TL-with-PL/HOLTDL"
  convertProject(path)
    }
  

  // Loader for stored operations: maps each loaded op to its converted op via theMap/theidMap
  def convertLoad(): (Int, Array[AnyRef] => AnyRef) =
    (4, (fields => {
      // The four stored fields are rebuilt into the op as it was saved, and that op is then used
      // as the lookup key.
      val sym = fields(0).asInstanceOf[Symbol]
      val ty = fields(1).asInstanceOf[kiv.expr.Type]
      val prio = fields(2).asInstanceOf[Int]
      val dom = fields(3).asInstanceOf[Option[kiv.expr.Expr]]
      val origop = Op (sym, ty, prio, dom)
      // A saved total op is looked up in theMap, then in theidMap. If neither has it, it maps to
      // itself and is recorded in theidMap, so the warning is printed at most once per op.
      // Predefined ops map to themselves without a warning.
      if (dom.isEmpty)
        theMap.getOrElse(origop, theidMap.getOrElse(origop, { if (!kiv.signature.GlobalSig.is_predef_op(origop)) 
        System.err.println("Warning: Operation " + sym.name + " :: " + xpp(origop.typ) + " not mapped.");
        theidMap = theidMap + (origop -> origop); origop}));
      else {
        // A saved op that already has a domain is looked up by its total form, because theMap keys
        // never carry a domain.
        val origtop = Op (sym, ty, prio, None)
        val mtop = theMap.get(origtop)
               if (mtop.isEmpty) {
                 val midop = theidMap.get(origop)
                 if (midop.nonEmpty) midop.get else
                 {System.err.println("Notice: Operation " + sym.name + " already partial. Leaving as is (total op not renamed).");
                 theidMap = theidMap + (origop -> origop);
                 origop
                 }
               }
               else if (mtop.get == origop){
                 val midop = theidMap.get(origop)
                 if (midop.nonEmpty)
                   {if (midop.get == origop) midop.get
                   else throw new Fileerror(List("Operation" + sym + ":" + ty.pp_type + " is already mapped to operation with domain " + 
                     (if (midop.get.optdomain.isEmpty) " (total)" else xpp(midop.get.domain)) + 
                     " but now should be mapped to operation with domain " + xpp(dom.get) ));
                    }
                   else {
                     System.out.println("Notice: Operation " + sym.name + " already partial. Leaving as is.");
                     theidMap = theidMap + (origop -> origop);
                     origop
                   }
               }
               else {
                 // The total form maps to some other op, so the partial op is renamed to that
                 // target as well.
                 System.err.println("Warning: Renaming partial operation " + sym.name + ", since total op is renamed differently.");
                 theidMap = theidMap + (origop -> mtop.get);
                 mtop.get
               }
        
                 
        
      }
    }))
  
  //The following code prepares the initialization of the conversion
  
               
  def initConvert(): Unit = {
    // The default Op constructor is removed from constrtable and convertLoad is registered
    // instead, so the converted ops are built on load.
    kiv.fileio.Load.convertpop = true
    kiv.fileio.Load.constrtable -= "kiv.expr.Op"
    kiv.fileio.Load.convtable += ("kiv.expr.Op" -> convertLoad())
  }
  
  /**
   * Keys are domain-free ops under the name they had in the saved files; values are the spec ops
   * they become.
   */
  var theMap:Map[Op, Op] = Map.empty 
  /**
   * Records every decision made while loading, including identity mappings, so repeated ops get
   * the same answer.
   */
  var theidMap:Map[Op,Op] = Map.empty

  /**
   * A key that turns up twice raises a Fileerror before theMap is rebuilt from the whole list.
   * theidMap is reset so decisions from an earlier spec do not carry over.
   */
  def    prepare_partialspecops(spops : List[Op], verbose : Boolean) {
  theMap = Map.empty
    for (op <- spops){
      val (top1, pop1) = mkopmap(op, verbose)
      if (theMap.isDefinedAt(top1))
      throw
    Fileerror (List("Overwritng " ++ top1.opsym.name ++
        (if (theMap (top1) == op) "same" else "with different op")))
      theMap = theMap + (top1 -> pop1)
    }
    theMap = spops.map(mkopmap(_, verbose)).toMap
    theidMap = Map.empty
  }

    // Builds the pair (saved total form, spec op). For example, a spec op .head with prio 1 gives
    // the key Op(.first, ty, 1, None), so a saved .first becomes that .head.
    def mkopmap (x : Op, verbose : Boolean): (Op, Op) = {
    val partialopsym = x.opsym
    val prio = x.prioint
    val ty = x.typ
  val pa = partialopsym match {
    case Symbol(".head") if prio == 1 => (Op (Symbol (".first"), ty, prio, None), x);
    case Symbol(".tail") if prio == 1 => (Op (Symbol (".rest"), ty, prio, None), x);
    // A binary +2 with prio 9, two equal argument types and a result sort named string, path or
    // ending in list is keyed by the name +.
    case Symbol("+2") if prio == 9 && ty.funtypep && ty.typelist.head == ty.typelist.tail.head &&
                 ty.typ.sortp && (ty.typ.tyco.tycosym.name.endsWith("list") ||
                                  ty.typ.tyco.tycosym.name == "string" ||
                                  ty.typ.tyco.tycosym.name == "path")
    => (Op (Symbol ("+"), ty, prio, None), x); 
    // Any other binary +2 of that shape keeps its own name and only gets a warning.
    case Symbol("+2") if prio == 9 && ty.funtypep && ty.typelist.head == ty.typelist.tail.head
    => {System.err.println("Warning: Not converting + to +2 for type " ++ ty.pp_type);
        (Op (partialopsym,ty, prio, None), x)}
    case _ => (Op (partialopsym,ty, prio, None), x)
  }
    // Prints the pair only when the key differs from the spec op, that is, when the op was renamed
    // or carries a domain.
    if (verbose && pa._1 != pa._2) 
      System.out.println("Converting " ++ pa._1.opsym.name ++ " to " ++ pa._2.opsym.name ++ 
      (if (pa._2.optdomain.isEmpty) " with empty domain " else (" with domain " ++ xpp(pa._2.optdomain.get))))
    pa;
  }
  
  def adjustProject(projectPath : String){
    file.cd(projectPath)
    // The devgraph saved on disk is the old state. Create.create_devgraph then builds the new one
    // from the current sources, and that one is saved.
    val olddevgraph = load_devgraph_til_ok()
    val projectName = olddevgraph.projectname
    val oldspeclist = olddevgraph.devspeclist
    val oldspecnames = oldspeclist.map (_.specname) 
    val (cont, devgraph) = Create.create_devgraph (projectName)
           if (!cont){
             System.err.println("Adjusting project failed, since creating devgraph failed")
             return 
           }
    devgraph.save_devgraph_til_ok        
    val speclist = devgraph.devspeclist
    val specnames = speclist.map (_.specname) 
    
    // The adjustment needs both devgraphs to hold the same spec names. Otherwise it lists the
    // specs found in only one of them and stops.
    if (!(Primitive set_equal (specnames, oldspecnames))) {
             System.err.println("Adjusting project failed, since ")
             val extranewspecs = Primitive.detdifference(specnames, oldspecnames)
             val extraoldspecs = Primitive.detdifference(oldspecnames, specnames)
             if (!extranewspecs.isEmpty) 
             System.err.println("new devgraph has extra specs " ++ extranewspecs.toString)
             if (!extraoldspecs.isEmpty) 
             System.err.println("old devgraph has extra specs " ++ extraoldspecs.toString)
             return 
           }
    println("Starting adjust project: " ++ projectPath)
    initConvert
    for (spn <- specnames){
      val du = speclist.find(_.specname == spn).get
      val olddu = oldspeclist.find(_.specname == spn).get
      if (spn == "reflist") {du.specspec.get == olddu.specspec.get; val qq = 1}
      // Library units are skipped. A spec whose specification compares equal to the old one needs
      // no remapping.
      if (!du.libp){
      if (du.specspec.get == olddu.specspec.get)
        System.out.println("Specification " ++ spn ++ " is unchanged.")
      else adjustSpec(olddu, du, projectPath)
      }
    }
    println("Done adjusting project: " ++ projectPath)
  } 
 
  def convertProject(projectPath : String){
    file.cd(projectPath)
    val devgraph = load_devgraph_til_ok()
    val speclist = devgraph.devspeclist
    initConvert
    for (du <- speclist){
      if (!du.libp)
        convertSpec(du, projectPath)
    }
    println("Done converting project: " ++ projectPath)
  }
  
  def convertSpec(du : Devunit, projectPath : String){
    // Both total and partial spec ops go into the map, so saved ops of either kind find their
    // target.
    val list = du.specspec.get.specops
    prepare_partialspecops(list ::: du.specspec.get.specpops, false)
    val specname = du.specname
    System.out.println("Converting " ++ specname)
    val specProofdir = projectPath ++ "/specs/" ++ specname ++ "/proofs/"
    val fileList = file.list_directory(specProofdir);
      for (filename <- fileList){
           val filename0 = trim_final_digits(filename)
              // Only the file named Base and files whose trim_final_digits result ends in -proof
              // or -proof-info are rewritten.
              if (filename == "Base" || filename0.endsWith("-proof") || filename0.endsWith("-proof-info"))
               convert(specProofdir ++ filename)
     }
  }
  
  def convert(filename:String): Boolean = {
  import java.io.File
    
  System.out.println("Converting " ++ filename)
  /**
   * The content is loaded before any write happens. An existing .tmp file stops the run, so that
   * file is never overwritten.
   */
  val trueFilename = file.true_filename(filename)
  val filecontent = file.load_obj(None, trueFilename)
  val tmpname = trueFilename ++ ".tmp"
  val tmpfile = new File(tmpname)
  if (tmpfile.exists) {
    throw new Fileerror (
      List("(I'm trying to save the file " +
           filename +
           " by creating the temporary file " +
           tmpname +
           ".\n" +
           "However, a file with this name already exists, perhaps from a " +
           "previous, and failed, save attempt.\nPlease check the status of the file, remove " +
           tmpname +
           " manually (not " + filename +
           "), and try again.\n")
                                         ) }
  try {
    // Writing to the temporary file first leaves the original in place if saving fails. Any
    // exception is rethrown as a Fileerror, and the result is what renameTo returns.
    file.save_obj(filecontent, tmpname);
    val file1 = new File(trueFilename)
    if (file1.exists()) file1.delete()
    tmpfile.renameTo(file1);
    } 
      catch {case x: Throwable => throw Fileerror(List(x.toString()))}
  }
  
 //Adjust Spec: This is to adjust a project after partial operations have been added or deleted. Total ops that stay total will be left alone.

  def adjustSpec(olddu : Devunit, du : Devunit, projectPath : String){
  import Primitive._
    val specops =  du.specspec.get.specops ;
    val specpops =  du.specspec.get.specpops;
    val oldspecops =  olddu.specspec.get.specops ;
    val oldspecpops =  olddu.specspec.get.specpops;
    // Total ops must be unchanged, and the partial ops must agree pairwise in symbol and type;
    // otherwise the spec is left alone.
    if (specops != oldspecops || !Forall2( (x : Op, y : Op) => x.opsym == y.opsym && x.typ == y.typ,
                  specpops, oldspecpops)){
      System.err.println("Adjusting failed")
      return
    }
      // Old and new partial ops are paired by position. theidMap also maps each total op to
      // itself, so those ops stay as they are when loaded.
      val popmap = oldspecpops zip specpops
      theMap = popmap.toMap
      theidMap = (popmap ::: (specops zip specops)).toMap
      val specname = du.specname
      System.out.println("Converting " ++ specname)
      val specProofdir = projectPath ++ "/specs/" ++ specname ++ "/proofs/"
      val fileList = file.list_directory(specProofdir);
      for (filename <- fileList){
         val filename0 = trim_final_digits(filename)
  if (filename == "Base" || filename0.endsWith("-proof") || filename0.endsWith("-proof-info"))
               convert(specProofdir ++ filename)
               
     }
  }
}
