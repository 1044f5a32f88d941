/*
 * Wraps message recipient data together with a lookup code: the user code for UVC recipients and
 * the contact code for everyone else. Equality and the hash code come only from the wrapped data,
 * so two Recipients with equal data match in sets and maps whatever their code.
 */
package app.messenger.ui;

import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.icons.AvatarIcon;

public class Recipient {
	MessageRecipientData data;
	int code;
	Runnable callback;
	public AvatarIcon view;
	byte[] buffer;

	public static Recipient fromUserCode(int userCode){
		return Recipient.of(new MessageRecipientData(
				0, new UserInfoData(0, userCode, "", "", null, null, 0, null, 0, 0)));
	}

	// UVC recipients are keyed by user code, everyone else by contact code
	public static Recipient of(MessageRecipientData data){
		return new Recipient(data, (data.isUVCRecipient()) ? data.getUserCode() : data.getContactCode());
	}

	Recipient(MessageRecipientData data, int code){
		this.data = data;
		this.code = code;
	}

	private void setCallback(Runnable callback){
		this.callback = callback;
	}

	public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof Recipient))
            return false;
        return this.data.equals(((Recipient)obj).data);
    }

	public int hashCode() {
		return this.data.hashCode();
	}

	/**
	 * Package-level way to reach the private setter; it replaces any earlier callback.
	 */
	static void setCallbackOf(Recipient recipient, Runnable runnable){
		recipient.setCallback(runnable);
	}
}
