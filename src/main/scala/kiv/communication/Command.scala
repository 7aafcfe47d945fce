/*
 * Abstract root of the command values, itself a KivType; it declares no members.
 */
package kiv.communication

import kiv.util._

abstract class Command extends KivType
