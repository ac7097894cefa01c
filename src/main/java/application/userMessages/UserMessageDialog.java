package application.userMessages;

import com.quarch.qc.jfxutils.JavaFXUtilities;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Stage;

/**
 * Messages to the user as JavaFX alerts. Callers are command and polling threads, so each alert is
 * shown on the FX thread with show(), never showAndWait(), and no caller waits for the user.
 */
public final class UserMessageDialog
{
	public enum DuplicateBehaviour
	{
		/** The open dialog of the same title takes the new content. */
		REPLACE
	}

	public enum DialogShowBehaviour
	{
		/** A new window opens only when no dialog of the same title is open. */
		SHOW_IF_NOT_DUPLICATE
	}

	public enum NotificationBehaviour
	{
		/** The dialog is brought to the front. */
		ACTIVE
	}

	// Error dialogs still open, by title. Only used on the FX thread.
	private static final Map<String, Alert> OPEN_ERRORS = new HashMap<>();

	private UserMessageDialog()
	{
	}

	public static void showWarning(String title, String content)
	{
		JavaFXUtilities.runOnFxThread(() -> createAlert(AlertType.WARNING, title, content).show());
	}

	/**
	 * Each behaviour enum holds only the one constant callers use, so the dialog always acts on it.
	 */
	public static void showError(String title, String content, DuplicateBehaviour duplicateBehaviour,
			DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour)
	{
		JavaFXUtilities.runOnFxThread(() -> {
			Alert dialog = OPEN_ERRORS.get(title);
			if(dialog != null)
			{
				dialog.setContentText(content);
			}
			else
			{
				dialog = createAlert(AlertType.ERROR, title, content);
				OPEN_ERRORS.put(title, dialog);
				dialog.setOnHidden(event -> OPEN_ERRORS.remove(title));
				dialog.show();
			}
			((Stage) dialog.getDialogPane().getScene().getWindow()).toFront();
		});
	}

	private static Alert createAlert(AlertType type, String title, String content)
	{
		Alert alert = new Alert(type);
		alert.setTitle(title);
		alert.setHeaderText(title);
		alert.setContentText(content);
		return alert;
	}
}
