/*
 * Builds a new three-handler pipeline for each channel, and all three handlers share the one
 * ClientCnxn. Upstream events reach the close watcher first, then MessageFrameDecoder, then
 * MessageReceiveHandler.
 */
package com.mivetec.es.communicate.core;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Pipeline of a connection: a close watcher, the frame decoder and the receive handler. When the current
 * channel closes without close() having been called, the engine is told the connection is lost.
 */
public class PipelineFactory implements ChannelPipelineFactory {
	private final ClientCnxn cnxn;

	public PipelineFactory(ClientCnxn cnxn) {
		this.cnxn = cnxn;
	}

	@Override
	public ChannelPipeline getPipeline() {
		return Channels.pipeline(new SimpleChannelUpstreamHandler() {
			@Override
			public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
				// Only the channel the connection currently holds counts, so closing a channel
				// that has already been replaced changes neither the state nor the engine.
				if (e.getChannel() == cnxn.channel) {
					cnxn.connectionState = ConnectionState.DISCONNECTED;
					// After the connection is stopped, the state still becomes DISCONNECTED, but
					// no lost-connection event is raised.
					if (!cnxn.isStoped()) {
						cnxn.engine.connectionStateChanges(false);
					}
				}
				// Passes the close on to the later handlers; without this the decoder and the
				// receive handler never see it.
				super.channelClosed(ctx, e);
			}
		}, new MessageFrameDecoder(), new MessageReceiveHandler(cnxn));
	}
}
