package de.evsania.qtafi.surveymanager.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries the String drag data of the editor and report pages (question uids, "uid@@uid",
 * "newQuestion_<TYPE>", "importQuestion_<id>", ...). Its type name is its own, so a drop target
 * accepts these drags only when it is set to this transfer too.
 */
public class CustomTextTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "customtext";
	private static final int TYPE_ID = registerType(TYPE_NAME);

	private static final CustomTextTransfer instance = new CustomTextTransfer();

	private CustomTextTransfer() {
	}

	public static CustomTextTransfer getInstance() {
		return instance;
	}

	/**
	 * A drag that set no data passes null on, so the drop target gets null data rather than an
	 * error.
	 */
	@Override
	public void javaToNative(Object object, TransferData transferData) {
		if ((object != null && !(object instanceof String)) || !isSupportedType(transferData)) {
			DND.error(DND.ERROR_INVALID_DATA);
		}
		transferData.data = object;
		transferData.result = 1;
	}

	@Override
	public Object nativeToJava(TransferData transferData) {
		if (!isSupportedType(transferData) || transferData.result != 1) {
			return null;
		}
		return transferData.data;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}
}
