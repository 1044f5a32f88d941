/*
 * Pairs a connection with a session id as one GroupMenuHandler target.
 */
package app.chat;

import app.contacts2.ImClientBase;

class Target
{
  ImClientBase connection;
  String sessionId;

  Target(ImClientBase connection, String sessionId)
  {
    this.connection = connection;
    this.sessionId = sessionId;
  }
}
