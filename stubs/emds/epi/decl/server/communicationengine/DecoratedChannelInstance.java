// Stand-in for the host platform: channel instance wrapping another one
package emds.epi.decl.server.communicationengine;

public interface DecoratedChannelInstance extends ChannelInstance {
	/** the wrapped instance */
	ChannelInstance getInnerChannelInsatnce();
}
