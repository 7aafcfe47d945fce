package kiv

/**
 * Commands the engine queues to run without the user are ordinary commands of the front end.
 */
package object kivstate {
  type Devcommand = kiv.communication.CosiCommand
}
