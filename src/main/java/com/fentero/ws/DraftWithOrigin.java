package com.fentero.ws;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshakeBuilder;

/**
 * The standard draft, with the origin URL sent as the handshake's Origin header.
 */
public class DraftWithOrigin extends Draft_6455 {
  private final String originUrl;

  public DraftWithOrigin(String originUrl) {
    this.originUrl = originUrl;
  }

  @Override
  public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
    super.postProcessHandshakeRequestAsClient(request);
    request.put("Origin", originUrl);
    return request;
  }

  // The client works on a copy of its draft, so the copy keeps the origin.
  @Override
  public Draft copyInstance() {
    return new DraftWithOrigin(originUrl);
  }
}
