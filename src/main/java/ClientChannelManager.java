/**
 * Created by DarkspaceServer.initialize; the world's channel itself belongs to its {@link Zone}.
 */
public class ClientChannelManager {
}
