/*
 * Lets the player drag the paperclip icon to a new spot and stores that spot in ChatFSConfig. The
 * constructor seeds currentX and currentY from the config, or from a corner offset when a
 * coordinate is -1. Mouse press, drag and release then move the icon while isDragging is set, and
 * the render pass draws it at those coordinates. Escape leaves at once when nothing changed;
 * otherwise it opens a confirmation box whose button rectangles are computed the same way in
 * method_25402 and method_25394, so the two must be changed together.
 */
package com.ixrorel.chatfs.gui;

import com.ixrorel.chatfs.config.ChatFSConfig;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public class PositionEditorScreen extends class_437 {

	private final class_437 parent;
	private int currentX;
	private int currentY;
	private boolean isDragging = false;
	private boolean hasChanges = false;
	private boolean showExitConfirmation = false;

	public PositionEditorScreen(class_437 parent) {
		super(class_2561.method_43470("ChatFS — Позиционирование скрепки"));
		this.parent = parent;

		// -1 означает позицию по умолчанию (правый нижний угол)
		ChatFSConfig config = ChatFSConfig.getInstance();
		// The defaults sit 28 and 42 pixels in from the two dimensions read here, the same offsets
		// the reset button applies to field_22789 and field_22790.
		int defaultX = class_310.method_1551().method_22683().method_4486() - 28;
		int defaultY = class_310.method_1551().method_22683().method_4502() - 42;

		// Each axis falls back on its own, so a stored X with Y still -1 mixes a saved and a
		// default coordinate.
		this.currentX = config.paperclipX != -1 ? config.paperclipX : defaultX;
		this.currentY = config.paperclipY != -1 ? config.paperclipY : defaultY;
	}

	@Override
	protected void method_25426() {
		int centerX = this.field_22789 / 2;

		this.method_37063(class_4185.method_46430(class_2561.method_43471("chatfs.config.save"), button -> {
			saveAndExit();
		}).method_46434(centerX - 105, 10, 100, 20).method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43471("chatfs.config.reset"), button -> {
			// Reset writes concrete coordinates rather than -1, so once saved, the spot no longer
			// follows later size changes.
			this.currentX = this.field_22789 - 28;
			this.currentY = this.field_22790 - 42;
			// Marking a change makes a later Escape open the confirmation instead of leaving.
			this.hasChanges = true;
		}).method_46434(centerX + 5, 10, 100, 20).method_46431());
	}

	private void saveAndExit() {
		ChatFSConfig config = ChatFSConfig.getInstance();
		config.paperclipX = this.currentX;
		config.paperclipY = this.currentY;
		config.save();
		// This path, reached from the save button and the dialog's save button, is the only one
		// that writes the position to the config.
		field_22787.method_1507(parent);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (button == 0) {
			if (showExitConfirmation) {
				// Must match the dialog drawn in method_25394: a 240x80 box centred on screen,
				// save at x+15..105 and no at x+135..225, both spanning y+45..65 with inclusive
				// edges.
				int left = field_22789 / 2 - 120;
				int top = field_22790 / 2 - 40;
				int mx = (int) mouseX;
				int my = (int) mouseY;
				boolean saveBtn = mx >= left + 15 && mx <= left + 105 && my >= top + 45 && my <= top + 65;
				boolean noBtn = mx >= left + 135 && mx <= left + 225 && my >= top + 45 && my <= top + 65;

				if (saveBtn) {
					saveAndExit();
					return true;
				}
				// Leaves without saving; clicks outside both buttons fall through to super, and no
				// drag can start while the dialog is shown.
				if (noBtn) {
					field_22787.method_1507(parent);
					return true;
				}
			} else {
				// Проверка клика по области иконки скрепки
				if (mouseX >= currentX && mouseX <= currentX + 24 && mouseY >= currentY && mouseY <= currentY + 24) {
					// The hit area is the 24x24 square at currentX/currentY, the same square
					// filled dark in method_25394.
					isDragging = true;
					return true;
				}
			}
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (button == 0) {
			// Any left release ends a drag, including one where no drag was active.
			isDragging = false;
		}
		return super.method_25406(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (isDragging) {
			// Centres the 24-pixel icon on the cursor (offset 12) and clamps it on screen; with
			// width 854 and mouse x 900, min(888, 830) gives 830.
			this.currentX = Math.max(0, Math.min((int) mouseX - 12, field_22789 - 24));
			this.currentY = Math.max(0, Math.min((int) mouseY - 12, field_22790 - 24));
			this.hasChanges = true;
			return true;
		}
		return super.method_25403(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			if (hasChanges) {
				// A second Escape while the dialog is open only sets the flag again, so only its
				// two buttons leave the screen.
				showExitConfirmation = true;
				return true;
			} else {
				field_22787.method_1507(parent);
				return true;
			}
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// 1. Рендерим подложку поверх мира: тёмная градиентная подложка без блюра, drawn here and
		// not by super, which would cover the icon and the dialog with it
		graphics.method_25296(0, 0, this.field_22789, this.field_22790, 0x80000000, 0x90000000);

		// 2. Рендерим перемещаемую скрепку
		graphics.method_25294(
				currentX - 2,
				currentY - 2,
				currentX + 26,
				currentY + 26,
				0xFF00FF00
		);
		// Drawn after the 28x28 green square, so only a 2-pixel green frame stays visible around
		// this 24x24 one.
		graphics.method_25294(
				currentX,
				currentY,
				currentX + 24,
				currentY + 24,
				0xFF202020
		);
		// Скрепка рисуется текстовым эмодзи вместо текстуры
		graphics.method_25300(this.field_22793, "📎", currentX + 12, currentY + 8, 0xFFFFFF);

		// 3. Подсказка
		graphics.method_27534(this.field_22793, class_2561.method_43471("chatfs.config.drag_hint"), field_22789 / 2, 38, 0xDDDDDD);

		// 4. Диалог подтверждения
		if (showExitConfirmation) {
			// Same geometry as the hit tests in method_25402; the hover checks below reuse the
			// exact button bounds.
			int left = field_22789 / 2 - 120;
			int top = field_22790 / 2 - 40;

			graphics.method_25294(left, top, left + 240, top + 80, 0xFA151515);
			graphics.method_27534(this.field_22793, class_2561.method_43471("chatfs.config.confirm_title"), field_22789 / 2, top + 15, 0xFFFFFF);

			boolean saveHover = mouseX >= left + 15 && mouseX <= left + 105 && mouseY >= top + 45 && mouseY <= top + 65;
			graphics.method_25294(left + 15, top + 45, left + 105, top + 65, saveHover ? 0xFF33AA33 : 0xFF228822);
			graphics.method_27534(this.field_22793, class_2561.method_43471("chatfs.config.yes"), left + 60, top + 51, 0xFFFFFF);

			boolean noHover = mouseX >= left + 135 && mouseX <= left + 225 && mouseY >= top + 45 && mouseY <= top + 65;
			graphics.method_25294(left + 135, top + 45, left + 225, top + 65, noHover ? 0xFFAA3333 : 0xFF882222);
			graphics.method_27534(this.field_22793, class_2561.method_43471("chatfs.config.no"), left + 180, top + 51, 0xFFFFFF);
		}

		// Called last, so whatever super draws lands above the overlay, the icon and the dialog.
		super.method_25394(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
