/*
 * Applies banner tasks to the catalog service. Each task's data is mapped to banner metadata. The
 * task then either deletes the stored modified banner, or has a new one validated, downloaded and
 * saved in place of the old one. Validation rejects a banner without image or tag, a finish date
 * earlier than today, and an image that is not exactly 820 by 150 pixels. Any exception becomes an
 * error result carrying its message, so one bad task does not stop the rest.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.kabinet.ModifyBannerTaskData;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.KabinetImageLoader;
import ru.cynelin.start.server.hub.domain.ModifyBannerRequestMeta;
import ru.cynelin.start.server.hub.events.TaskEvent;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.utils.time.Now;

public class ModifyBannerRequestProcessor implements TaskProcessor {
	private final static Logger log = LoggerFactory.getLogger(ModifyBannerRequestProcessor.class);
	private StartCatalogService cs;
	private static final int BANNER_WIDTH = 820;
	private static final int BANNER_HEIGHT = 150;

	public ModifyBannerRequestProcessor() {
		// The service is assigned when its bean becomes available, and processTask needs it set.
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> cs = it);
	}

	@Override
	public List<TaskResult> process(List<Task> tasks) {
		return process(tasks, task -> {});
	}

	@Override
	public List<TaskResult> process(List<Task> tasks, Consumer<TaskEvent> eventListener) {
		List<TaskResult> results = new ArrayList<>();

		tasks.forEach(task -> results.add(processTask(task)));
		// Sent once per batch, even when the list is empty or every task failed.
		eventListener.accept(TaskEvent.updateShift());

		return results;
	}

	private TaskResult processTask(Task task) {
		try {
			ModifyBannerRequestMeta banner = DefaultServerMapper.getInstance()
					.createAnyData(task.getData(), ModifyBannerRequestMeta.class);

			// The delete path skips all validation and the image download.
			if (banner.doDelete()) {
				cs.deleteModifiedBanner();
			} else {
				if (!banner.hasEnoughInfo()) {
					return TaskResult.error(task, "Not enough info for banner. image and tag must be not empty");
				} else if (banner.getFinishDate() != null) {
					// compareTo above zero means today is later than the finish date; with today
					// the 10th and a finish date of the 9th the task fails, while a finish date of
					// today passes.
					if (Now.localDate().compareTo(banner.getFinishDate()) > 0) {
						return TaskResult.error(task, "'Finish date' is before today");
					}
				}

				// Any download failure arrives here as a RuntimeException and is caught below, so
				// the result message is "Cannot download image".
				byte[] imageBinary = downloadImage(banner.getImage());
				if (!isImageCorrect(imageBinary)) {
					return TaskResult.error(task, "Image size is not correct");
				}

				// Priority defaults to 0 and the start date to today when absent; the finish date
				// may stay null.
				ModifyBannerTaskData taskData = new ModifyBannerTaskData()
						.setImageUrl(banner.getImage())
						.setImageBinary(imageBinary)
						.setButtonText(banner.getButtonText())
						.setButtonTextColor(banner.getButtonTextColor())
						.setButtonColor(banner.getButtonColor())
						.setPriority(ObjectUtils.defaultIfNull(banner.getPriority(), 0))
						.setPromoCode(banner.getPromoCode())
						.setTag(banner.getTag())
						.setStartOnDate(ObjectUtils.defaultIfNull(banner.getStartDate(), LocalDate.now()))
						.setFinishOnDate(banner.getFinishDate());
				// The existing modified banner is removed before the new one is saved.
				cs.deleteModifiedBanner();
				cs.saveModifiedBanner(taskData);
			}

			return TaskResult.success(task);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return TaskResult.error(task, e.getMessage());
		}
	}

	private byte[] downloadImage(String imageUrl) {
		try {
			byte[] contentImage = KabinetImageLoader.loadBannerImage(imageUrl);
			if (contentImage == null) {
				throw new IllegalArgumentException("Image is null");
			}
			return contentImage;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot download image");
		}
	}

	private boolean isImageCorrect(byte[] imageBytes) {
		try {
			// For an unrecognised format ImageIO.read returns null, and the exception from
			// getWidth is not an IOException, so it reaches processTask's catch instead of
			// returning false.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes));
			return img.getWidth() == BANNER_WIDTH && img.getHeight() == BANNER_HEIGHT;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
