/*
 * Datadata case that pairs a module with a list of procedure declarations.
 */
package kiv.kivstate

import kiv.module.Module
import kiv.prog.Procdecl
   
case class Datamodule(datmodule : Module, datunipdls : List[Procdecl]) extends Datadata
