/*
 * Names the kinds of development units: modules, specifications and a plain Aname, with
 * Unitname.nounitname as an Aname with an empty name. Each subclass fixes its printed type word,
 * its default parent directory and which of the three kind predicates is true. localunitdir joins
 * that default directory with the name and adds a trailing slash.
 */
package kiv.project

import kiv.fileio._
import kiv.latex.LatexPrintUnitname
import kiv.printer.Prettyprint._
import kiv.util._

object Unitname {
   val nounitname : Unitname = Aname("")

}

//------------------------------------------------------
// Class definitions for unit names
//------------------------------------------------------

sealed abstract class Unitname extends KivType with LocksUnitname with LatexPrintUnitname {
   def modulenamep : Boolean = false
   def specnamep : Boolean = false
   def anamep : Boolean = false
   def name : String
   def unitTypeStr : String // Module, Specification, ...
   def defaultDirectoryStr : String
   /**
    * Only Modulename and Specname override this; calling it on an Aname throws Typeerror.
    */
   def diruname : String = throw Typeerror(List(simpleClassName + ".diruname undefined"))
   /**
    * Joins type word and name with a space, e.g. Modulename("list") gives "Module list"; an
    * Aname's empty type word leaves a leading space.
    */
   def pp_unitname : String = lformat("~A ~A", unitTypeStr, name)
   /**
    * Built from defaultDirectoryStr, so an Aname resolves under the specifications directory like
    * a Specname.
    */
   def localunitdir : Directory = Directory(Directory.concdir(defaultDirectoryStr, name) + "/")
}

case class Modulename(override val name : String) extends Unitname {
   override val modulenamep = true
   override val unitTypeStr = "Module"
   /**
    * For name "list" this gives "mods/list".
    */
   override val diruname = "mods/" + name
   override val defaultDirectoryStr = GlobalFileDirNames.default_module_directory
}

case class Specname(override val name : String) extends Unitname {
   override val unitTypeStr = "Specification"
   override val specnamep = true
   override val diruname = "specs/" + name
   override val defaultDirectoryStr = GlobalFileDirNames.default_specs_directory
}

case class Aname(override val name : String) extends Unitname {
   override val unitTypeStr = ""
   override val anamep = true
   override val defaultDirectoryStr = GlobalFileDirNames.default_specs_directory
}
