/*
 * Describes an ICE server by its URL and credentials. The setters and the public constructor
 * replace a null username or password with an empty string. The private no-args constructor keeps
 * the empty-string defaults.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@ToString
@EqualsAndHashCode
public class IceServerInfo {

    /**
     * Only the URL gets a plain Lombok setter, which stores null unchanged.
     */
    @Setter
    private String url;
    private String username = "";
    private String password = "";

    public IceServerInfo(String url, String username, String password) {
        this.url = url;
        setUsername(username);
        setPassword(password);
    }

    public void setUsername(String username) {
        this.username = username != null ? username : "";
    }

    public void setPassword(String password) {
        this.password = password != null ? password : "";
    }
}
