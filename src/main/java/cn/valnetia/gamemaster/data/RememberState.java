/*
 * Keeps the remember flag, phone number, password and message phone in memory, and stores them as
 * a JSON object in a file obtained from StorageDirs. The constructor loads the file, but the
 * setters only change memory, so saveState must be called to store the changes. The password is
 * stored encrypted with StringCipher under its own key and decrypted on load.
 */
package cn.valnetia.gamemaster.data;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import cn.valnetia.gamemaster.ui.crypto.StringCipher;

import com.dalvolin.common.Utils;
import com.dalvolin.common.io.StorageDirs;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 记住状态。 用于本地保存登陆成口的帐号与密码
 */
public class RememberState {

    /**
     * Stays true when the file is missing or has no is_remember key.
     */
    private boolean remember = true;
    private String password;
    private String phone;


    private String messagePhone;


    public RememberState() {
        loadState();
    }

    public boolean isRemember() {
        return remember;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }



    public void setMessagePhone(String messagePhone) {
        this.messagePhone = messagePhone;
    }

    public String getMessagePhone() {
        return messagePhone;
    }
    private static File getFile() {
        return StorageDirs.getFile("AC47158C-F559-401D-9F4C-37355FED629A.remember");
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private void loadState() {
        JsonReader reader = null;
        try {
            // Any failure, including a missing file or a value that will not decrypt, ends loading
            // silently; fields read before it keep their values and the rest keep their defaults.
            reader = new JsonReader(new FileReader(getFile()));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("is_remember".equals(name)) {
                    remember = reader.nextBoolean();
                } else if("phone".equals(name)) {//手机号
                    phone = reader.nextString();
                } else if("xxx".equals(name)) {//密码
                    password = StringCipher.decrypt("<cipher-key>",reader.nextString());
                }else if("message_phone".equals(name)){//短信手机号
                    messagePhone = reader.nextString();
                }
                else {
                    // Unknown keys are skipped, so a file with extra fields still loads.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception ignored) {
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    public void saveState() {
        JsonWriter writer = null;
        try {
            // FileWriter truncates the file, so each save replaces its whole content.
            writer = new JsonWriter(new FileWriter(getFile()));
            writer.beginObject();
            writer.name("is_remember").value(remember);
            // Empty values are left out, so clearing a field and saving removes it from the file,
            // and the next load leaves that field null.
            if (!TextUtils.isEmpty(password)){
                writer.name("xxx").value(StringCipher.encrypt("<cipher-key>",password));
            }
            if (!TextUtils.isEmpty(phone)){
                writer.name("phone").value(phone);
            }

            if (!TextUtils.isEmpty(messagePhone)){
                writer.name("message_phone").value(messagePhone);
            }
            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(writer);
        }
    }
}
