/*
 * Request that opens a video session. It gives frame size, visible area, face rotation, protocol,
 * language, the user's environment and the client's capabilities. The nested value types
 * UserEnvironment, Device and Capabilities (with Scan, Screen and its own Device) group the
 * descriptive fields. They are built only through their all-argument constructors, and because all
 * their fields are final, Lombok's @Setter generates no setters for them.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import eu.wellevex.sdklite.video.contract.dto.domain.Protocol;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Setter
@Getter
public class VideoStart {

	/**
	 * Boxed, so unlike the int fields it can be null.
	 */
	private Integer idType;

	private int width;
	private int height;
	/**
	 * Fixed at 7 for every instance: it is final and initialised here, so no constructor sets it
	 * and Lombok creates only a getter.
	 */
	private final int fps = 7;
	private boolean faceRotated;
	private Protocol protocol;
	private UserEnvironment userEnvironment;
	private String language;
	private int visibleWidth;
	private int visibleHeight;

	private Capabilities capabilities;

	@AllArgsConstructor
	@Getter
	@EqualsAndHashCode
	@ToString
	public static final class UserEnvironment {
		private final String version;
		private final String client;
		private final String ipAddress;
		private final String platform;
		private final Device device;
	}

	@Getter
	@AllArgsConstructor
	@EqualsAndHashCode
	@ToString
	public static final class Device {
		private final String id;
		private final String type;
	}

	@AllArgsConstructor
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	public static final class Capabilities {
		/**
		 * Holds its own nested Device with a flash flag, not the outer Device with id and type.
		 */
		private final Scan scan;
		private final Screen screen;
		private final Device device;

		@Getter
		@AllArgsConstructor
		@EqualsAndHashCode
		@ToString
		@Setter
		public static final class Scan {
			/**
			 * Boxed, so each flag can be null as well as true or false.
			 */
			private final Boolean barcode;
			private final Boolean grayscale;
			private final Boolean roi;
		}

		@Getter
		@AllArgsConstructor
		@EqualsAndHashCode
		@ToString
		@Setter
		public static final class Screen {
			private final Boolean highlights;
		}

		@Getter
		@AllArgsConstructor
		@EqualsAndHashCode
		@ToString
		@Setter
		public static final class Device {
			private final Boolean flash;
		}

	}

	/**
	 * fps has no parameter because its value is fixed at 7.
	 */
	public VideoStart(final Integer idType, final int width, final int height, final boolean faceRotated, final Protocol protocol,
			final UserEnvironment userEnvironment, final String language, final int visibleWidth, final int visibleHeight,
			final Capabilities capabilities) {
		super();
		this.idType = idType;
		this.width = width;
		this.height = height;
		this.faceRotated = faceRotated;
		this.protocol = protocol;
		this.userEnvironment = userEnvironment;
		this.language = language;
		this.visibleWidth = visibleWidth;
		this.visibleHeight = visibleHeight;
		this.capabilities = capabilities;
	}
}
