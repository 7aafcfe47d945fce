/*
 * Data model for a project, holding its name, path and category.
 */
package kiv.fileio

import kiv.spec.Spec
import kiv.module.Module
import kiv.expr.TyCo
import kiv.project.Devgraph
import kiv.util.{Fileerror, GlobalOptions, MoreStringFct}

// java -Dfile.encoding=UTF8 -Xss100M -cp <stuff> kiv.fileio.convert2526
    
object convert2526 {

    val project_to_convert =    "/home/user/kivprojects/example-project"
    val dummyfile = project_to_convert + "/dummzyfile-delete" 

    /**
     * Filled only by convertfile when it loads the devgraph; main turns them into maps for the
     * recursive pass.
     */
    var specs :List[(String,Spec)] = List()
    var mods : List[(String,Module)] = List()

    /**
     * When false, convertfile still loads each file but skips saving it.
     */
    var doconvert = true
    var convert2526 = false

    /**
     * The "-store" replacement runs before the bare "store" one, so "int-store" becomes "intMap"
     * and then "IntMap" rather than "int-Map"; "datastore" gives "DataMap".
     */
    def converttyconame(name:String) = {
        name.replace("-store", "Map").replace("store", "Map").capitalize
    }

    // converter for stored TyCo objects: fields are the type constructor symbol and its arity
    def convertTyCo(): (Int, Array[AnyRef] => AnyRef) = {
        (2, (fields:Array[AnyRef]) => {
                                    // The 2 returned beside the lambda matches the two fields read
                                    // here, in this order.
                                    val tycosym = fields(0).asInstanceOf[Symbol]
                                    val arity = fields(1).asInstanceOf[Int]
                                    val newtycosym = Symbol(converttyconame(tycosym.name))
                                    new TyCo(newtycosym, arity)
            })
    }

    def main(args: Array[String]): Unit = {
        doconvert = true
        Load.convertpop = true

        // The kivv11 option selects the version pair: 27/26 when set, 26/25 otherwise.
        if(GlobalOptions.kivv11) {
            Save.current_version = 27
            Save.minimal_version = 26
        } else {
            Save.current_version = 26
            Save.minimal_version = 25
        }

        // The devgraph is loaded before the TyCo converter is registered, so its specs and mods
        // are read with the tables as they were; only the per-file loads below go through
        // convertTyCo.
        convertfile(project_to_convert + "/devgraph", Map(), Map(), true)
        Load.convtable.put("kiv.expr.TyCo", convertTyCo())
        Load.constrtable.remove("kiv.expr.TyCo")

        convert2526 = true
        // A depth of 10 converts the project root plus up to ten levels of subdirectories.
        convertrec(project_to_convert, 10, specs.toMap, mods.toMap)
        convert2526 = false

        println("Finished successfully")
    }

/**
 * Source directories for C and Scala, including their reference copies, are never entered.
 */
def okdir(dirname:String)          = !(List("src-c", "src-c-reference", 
                                            "src-scala", "src-scala-reference") contains dirname)

/**
 * Order matters: the specification.utf8 and sequents.utf8 checks must come before the general
 * ".utf8" rejection, or those files would be dropped. Any name not matched by a rule is accepted.
 */
def okfile(filename:String) : Boolean = {
  if (MoreStringFct.string_ends_with(filename, "specification.utf8")) return true
  if (MoreStringFct.string_ends_with(filename, "sequents.utf8")) return true
  if (MoreStringFct.string_ends_with(filename, "replay-some-log")) return false
  if (MoreStringFct.string_ends_with(filename, ".utf8")) return false 
  if (MoreStringFct.string_ends_with(filename, ".utf8~")) return false 
  if (MoreStringFct.string_ends_with(filename, ".xml")) return false
  if (MoreStringFct.string_ends_with(filename, ".xsl")) return false 
  if (MoreStringFct.string_ends_with(filename, ".tex")) return false 
  if (MoreStringFct.string_ends_with(filename, ".tex~")) return false 
  if (MoreStringFct.string_ends_with(filename, ".pdf")) return false 
  if (MoreStringFct.string_ends_with(filename, ".out")) return false
  if (MoreStringFct.string_ends_with(filename, ".ps")) return false 
  if (MoreStringFct.string_ends_with(filename, ".tex")) return false 
  if (MoreStringFct.string_ends_with(filename, ".aux")) return false 
  if (MoreStringFct.string_ends_with(filename, ".log")) return false 
  if (MoreStringFct.string_ends_with(filename, ".sty")) return false   // latex style files 
  if (MoreStringFct.string_ends_with(filename, ".cls")) return false 
  if (MoreStringFct.string_ends_with(filename, ".png")) return false 
  if (MoreStringFct.string_ends_with(filename, ".txt")) return false
  if (MoreStringFct.string_ends_with(filename, ".smt")) return false
  if (MoreStringFct.string_ends_with(filename, ".smt~")) return false
  if (filename== "config") return false
  if (filename== "config~") return false
  if (filename== "devgraph.status") return false
  if (filename== "devgraph.hidden") return false
  if (filename== "declarations") return false
  if (filename== "devGraphHiddenNodes") return false
  if (filename== "HiddenSimpRules") return false
  if (filename== "libraries") return false
  if (filename== "libraries~") return false
  if (filename== "libraries.bak") return false
  if (filename== "heuristics") return false
  true
}

// depth 0 means only the files in this directory are converted
// (no recursion into subdirectories)
def convertrec(dir:String, depth:Int, specmap:Map[String,Spec], modmap: Map [String, Module]) : Unit = {

    // Each entry is tested as dir + "/" + name, so subdirectories and files are separated by their
    // full path.
    val (dirs, files) = file.list_directory(dir).partition((x:String)=>file.directory_p(dir + "/" + x))
    val okdirs =  dirs.filter(okdir)
    val okfiles = files.filter(okfile)
    val fullfiles = okfiles.map((x:String)=>dir + "/" + x)
    val subdirs = okdirs.map((x:String)=>dir + "/" + x)

    // Only a warning is printed; files in dir are still converted and the subdirectories are
    // skipped.
    if (depth == 0 && subdirs.nonEmpty) {
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory " + dir) 
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
    }
    
    fullfiles.foreach(
        (f:String)=>
            convertfile(f, specmap, modmap)
        )
    
    if(depth == 0) 
        return
    
    subdirs.foreach(
        (subdir:String)=> 
        {
            println (("Converting directory " + subdir))
            convertrec(subdir, depth-1, specmap, modmap)
        })
}

def convertfile(filename:String,specmap:Map[String,Spec], modmap: Map [String, Module], devgraph:Boolean = false) { 
    if(devgraph) println("Loading file " + filename)
    else         println("Converting file " + filename)

    // Files accepted by okfile for these two suffixes are announced but returned from before any
    // load or save.
    if (MoreStringFct.string_ends_with(filename, "specification.utf8")) return
    if (MoreStringFct.string_ends_with(filename, "sequents.utf8")) return

    val content = 
        try {
            // Every load failure is turned into null, so one unreadable file is reported and
            // skipped instead of stopping the run.
            file.load_obj(None,filename)
        } catch {
            case f:Fileerror =>
                val li = f.errorstringlist
                // The last entry of the error list names the reason; for "invalid version" the
                // third entry holds the version found.
                if (li.length>1 && li.last == "not a saved object") null
                else if (li.length>1 && li.last == "Empty file") null
                else if (li.length>2 && li.last == "invalid version") 
                { 
                    System.err.println("Loading " + filename + " not possible, version = " + li(2))
                    null
                } 
                else {
                    System.err.println("Loading " + filename + " crashed with Fileerror: " + li)
                    null
                }
            case e : Throwable =>
                    System.err.println("Loading " + filename + " crashed.")
                null
          }       
        
  // Null covers every failed or empty load handled above.
  if(content == null) return   

  if(devgraph) {
      
      // Only the top-level devgraph call reaches here; a wrong object type aborts the whole
      // conversion, unlike ordinary files.
      if(!content.isInstanceOf[Devgraph]) throw new Fileerror(List("Toplevel devgraph file does not contain a devgraph. Aborting"))  
      specs  = content.asInstanceOf[Devgraph].getokdevspecs("") 
      mods   = content.asInstanceOf[Devgraph].getokdevmods("")
      return;
  }
    
    if(doconvert)  
      try {
          //save in new format
          Save.current_version = 26
          // Saves the object over the file it was loaded from, passing true as the third argument.
          Save(content.asInstanceOf[Object],filename,true)
          Save.current_version = 25
          return
      }
      catch {
          // The version is reset and the error rethrown; nothing in convertrec or main catches it,
          // so one failed save ends the run.
          case e: Throwable => 
              Save.current_version = 25
              System.err.println("Saving converted " + filename + " did not work.")
              if (!doconvert) file.delete_file(dummyfile);       
              throw e
      }

}

}
