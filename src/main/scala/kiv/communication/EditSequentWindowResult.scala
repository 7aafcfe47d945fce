/*
 * Holds an optional value of type T as a result that can be waited on.
 */
package kiv.communication

case class EditSequentWindowResult[T: scala.reflect.ClassTag]( sequent : Option[T] ) extends Command with WaitableCommand
