/*
 * Waitable command holding an optional item of type T plus a String; construction needs a ClassTag
 * for T in scope.
 */
package kiv.communication

import scala.reflect.ClassTag

case class OwnchoiceDialogCommand[T : ClassTag](item : Option[(T, String)]) extends Command with WaitableCommand
