/*
 * Runs the main upload window. It turns table rows, drag-and-drop, file and directory choosers and
 * a URL field into upload requests that it publishes on reactor event channels. It subscribes to
 * status, progress, name, removal and add-to-table channels and updates FileTableViewEntity rows,
 * posting most view changes through Platform.runLater. Transfer byte counts from progress events
 * are summed into a concurrent map, which a scheduled task drains every 15 seconds to compute
 * speed and time left. initController has to run first, because it creates the schedulers that
 * closeOrLogout later shuts down.
 */
package com.belsatix.bigyotta.desktop.controller;

import com.google.common.io.Files;
import com.belsatix.bigyotta.client.core.beans.FileBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.events.ReactorEventListeners;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.RegistrationHandlerImpl;
import com.belsatix.bigyotta.client.core.file.selector.UploadSelector;
import com.belsatix.bigyotta.client.core.file.types.FileType;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.model.ProgressUpdateEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.factory.UploadEntityFactory;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;
import com.belsatix.bigyotta.client.core.utils.FormatUtil;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.client.core.utils.PathHelper;
import com.belsatix.bigyotta.desktop.Main;
import com.belsatix.bigyotta.desktop.handlers.impl.SpeedTestProvider;
import com.belsatix.bigyotta.client.core.constants.RateLimitSpeed;
import com.belsatix.bigyotta.desktop.model.FileTableViewEntity;
import com.belsatix.bigyotta.desktop.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.event.Event;
import reactor.function.Consumer;

@Component
public class MainLayoutController {

	public static final String MAIN_ROOT_ID = "mainPane";
	/**
	 * Confirmation is asked only when the count is strictly greater than this, so a batch of 10
	 * starts at once and a batch of 11 prompts first.
	 */
	private static final int NEED_CONFIRMATION_UPLOADS_NUMBER = 10;
	/**
	 * Shared by the pause and delete cell buttons so that both columns look alike.
	 */
	private static final Font UPLOAD_CONTROL_BUTTON_FONT = new Font(9.0);
	private static final int UPLOAD_CONTROL_BUTTON_WIDTH = 50;

	public static FileTransferStatus fileTransferStatus = FileTransferStatus.ACTIVE;

	/**
	 * Set only by prepareForClose; closeOrLogout reads it to decide between stopping the
	 * application and returning to the login layout.
	 */
	public boolean isClosing = false;
	public Logger logger = LogManager.getLogger(getClass());

	private WebView cubeWebView;
	/**
	 * Ids whose remote-import check in PopOverTableRow has already run, so that reusing a row for
	 * the same file does not repeat the lookup or the popover. Entries are added but not removed.
	 */
	private volatile List<Long> initialPopupShownForFile = new ArrayList<>();
	/**
	 * Bytes reported per file since the last progress-daemon pass. The progress listener adds with
	 * Long::sum, so events of 4000 and 6000 bytes for one file leave 10000. The daemon removes
	 * each entry as it reads it.
	 */
	private volatile Map<Long, Long> fileTransferAggregatorMap = new ConcurrentHashMap<>();

	@FXML
	private Button showRubikButton;
	@Autowired
	private ReactorEventHandler reactor;
	@FXML
	private AnchorPane mainPane;
	@FXML
	private AnchorPane dragAndDropPane;
	@FXML
	private TextField fileUploadUrlField;
	@FXML
	private Button fileUploadUrlButton;
	@FXML
	private Label dragAndDropLabel1;
	@FXML
	private Label userIdentifierLabel;
	@FXML
	private ChoiceBox<String> speedLimitBox;
	@FXML
	private TableView<FileTableViewEntity> tableView;
	@FXML
	private TableColumn<FileTableViewEntity, Long> idColumn;
	@FXML
	private TableColumn<FileTableViewEntity, String> typeColumn;
	@FXML
	private TableColumn<FileTableViewEntity, String> progressColumn;
	@FXML
	private TableColumn<FileTableViewEntity, String> titleColumn;
	@FXML
	private TableColumn<FileTableViewEntity, String> statusColumn;
	@FXML
	private TableColumn<FileTableViewEntity, String> speedColumn;
	@FXML
	private TableColumn<FileTableViewEntity, String> timeLeftColumn;
	@FXML
	private TableColumn<FileTableViewEntity, PauseReloadButton> pauseColumn;
	@FXML
	private TableColumn<FileTableViewEntity, TerminateButton> terminateColumn;
	@FXML
	private Label secureConnectionIndicator;
	@FXML
	private Pane cubeRubePane;
	@FXML
	private ProgressBar speedTestProgressBar;
	@FXML
	private Label speedTestLabel;

	@Autowired
	private SpeedTestProvider speedTestProvider;
	@Autowired
	private ReactorEventListeners reactorEventListeners;
	@Autowired
	private ApplicationSpecificParamsHandler applicationParamsHandler;
	@Autowired
	private UploadDao uploadDao;
	@Autowired
	private RegistrationHandlerImpl registrationHandler;
	@Autowired
	private UploadSelector uploadSelector;
	@Autowired
	private FileBean fileBean;

	/**
	 * Set in initController; the chooser dialogs need its primary stage and closeOrLogout calls
	 * back into it.
	 */
	private Main mainApp;
	/**
	 * Created by the two start…Daemon methods; closeOrLogout shuts both down, so it relies on
	 * initController having run.
	 */
	private ScheduledExecutorService internetConnectionScheduler;
	private ScheduledExecutorService progressUpdateScheduler;

	/**
	 * Must be called once the FXML fields are injected. It wires the controls, starts both
	 * schedulers, subscribes the listeners and only then publishes the init event and starts the
	 * speed test.
	 */
	public void initController(final Main mainApp) {
		setMainApp(mainApp);
		userIdentifierLabel.setText(registrationHandler.getUserIdentifier());

		assignRemoteFileUploadEnterEvent(fileUploadUrlField);
		assignSpeedLimitChange(speedLimitBox);
		assignTableData(idColumn, typeColumn, progressColumn, titleColumn, statusColumn, speedColumn, timeLeftColumn, pauseColumn, terminateColumn);
		assignDragAndDropEvent(dragAndDropPane);
		assignDeleteFileEvent(tableView);

		startInternetConnectionVerificationDaemon();
		startProgressUpdateDaemon();
		// Every channel is cleared before subscribing, so listeners left from an earlier call are
		// not registered a second time.
		reactor.unsubscribeAll(EventChannels.values());
		reactorEventListeners.subscribeListeners();
		subscribeListeners();
		// Linux and Windows get the cube web pane and macOS hides its button; any other value
		// leaves both untouched.
		switch (OsHelper.getOs()) {
		case LINUX:
		case WINDOWS:
			initRubiksCubePane();
			break;
		case MACOS:
			showRubikButton.setVisible(false);
			break;
		}
		// Published after every subscription above, so the listeners are already in place for any
		// events it causes.
		reactor.publish(EventChannels.INIT_FILE_TRANSFER_CHANNEL, null);
		speedTestProvider.testClientUploadSpeed(speedTestProgressBar, speedTestLabel);
	}

	/**
	 * Binds each column to the matching row property. Each factory returns null if reading the row
	 * throws, which leaves that cell blank instead of failing the whole table. typeColumn and
	 * terminateColumn get no value factory here. Rows come from PopOverTableRow, with a click
	 * handler added.
	 */
	private void assignTableData(final TableColumn<FileTableViewEntity, Long> idColumn, final TableColumn<FileTableViewEntity, String> typeColumn,
						final TableColumn<FileTableViewEntity, String> progressColumn,
						final TableColumn<FileTableViewEntity, String> titleColumn,
						final TableColumn<FileTableViewEntity, String> statusColumn,
						final TableColumn<FileTableViewEntity, String> speedColumn,
						final TableColumn<FileTableViewEntity, String> timeLeftColumn,
						final TableColumn<FileTableViewEntity, PauseReloadButton> pauseColumn,
						final TableColumn<FileTableViewEntity, TerminateButton> terminateColumn) {
		idColumn.setCellValueFactory(cellData -> {
			try {
				// asObject turns the primitive long property into the ObjectProperty<Long> that
				// the column type needs.
				return cellData.getValue().id().asObject();
			} catch (final Exception e) {
				return null;
			}
		});

		progressColumn.setCellValueFactory(cellData -> {
			try {
				return cellData.getValue().progress();
			} catch (final Exception e) {
				return null;
			}
		});

		titleColumn.setCellValueFactory(cellData -> {
			try {
				return cellData.getValue().title();
			} catch (final Exception e) {
				return null;
			}
		});

		statusColumn.setCellValueFactory(cellData -> {
			try {
				return cellData.getValue().status();
			} catch (final Exception e) {
				return null;
			}
		});

		speedColumn.setCellValueFactory(cellData -> {
			try {
				return cellData.getValue().speed();
			} catch (final Exception e) {
				return null;
			}
		});

		timeLeftColumn.setCellValueFactory(cellData -> {
			try {
				return cellData.getValue().timeLeft();
			} catch (final Exception e) {
				return null;
			}
		});

		// Each pause cell starts unpaused; its real label comes from updateItem, which receives
		// the row's own stored PauseReloadButton through the value factory below.
		pauseColumn.setCellFactory(cellData -> {
			try {
				return new PauseReloadButton(false, false);
			} catch (final Exception e) {
				return null;
			}
		});
		pauseColumn.setCellValueFactory(cellData -> {
			try {
				return cellData.getValue().pauseButton();
			} catch (final Exception e) {
				return null;
			}
		});

		// With no value factory the item is null, and TerminateButton.updateItem still ends by
		// showing the Delete button on non-empty rows.
		terminateColumn.setCellFactory(cellData -> {
			try {
				return new TerminateButton();
			} catch (final Exception e) {
				return null;
			}
		});

		tableView.setRowFactory(view -> {
			final TableRow<FileTableViewEntity> row = new PopOverTableRow();
			// Clicking a filled row selects it. Clicking an empty area below the rows hides any
			// open popover.
			row.setOnMouseClicked(event -> {
				if (!row.isEmpty()) {
					tableView.getSelectionModel().select(row.getIndex());
					@SuppressWarnings("unchecked")
					final
					TableRow<FileTableViewEntity> tr = (TableRow<FileTableViewEntity>) event.getSource();
					final FileTableViewEntity fileEntity = tr.getItem();
					// The type is compared by enum ordinal and the status by its display text,
					// because the row stores both in those forms.
					if (fileEntity.getType() == FileType.REMOTE.ordinal()
							&& (fileEntity.getStatus().equals(FileUploadStatus.IN_PROGRESS.getDescription())
									|| fileEntity.getStatus().equals(FileUploadStatus.IN_QUEUE.getDescription()))) {
						Platform.runLater(() -> {
							DialogUtils.showRemoteFileIsBeingImportedPopOver(row, false);
						});
					}
				} else {
					DialogUtils.hideAnyPopOver();
				}
			});
			return row;
		});

		// Makes the id column the sort key, so each later tableView.sort() call reorders rows by
		// id.
		tableView.getSortOrder().add(idColumn);
	}

	/**
	 * Drag enter and exit swap the hint label. Drag over accepts a COPY only when the dragboard
	 * carries files. A drop hands those files to uploadSelector and publishes the result.
	 */
	private void assignDragAndDropEvent(final Node node) {
		node.setOnDragEntered(event -> {
			showDragAndDropAllowedMessage();
			event.consume();
		});

		node.setOnDragOver(event -> {
			final Dragboard db = event.getDragboard();
			if (db.hasFiles()) {
				event.acceptTransferModes(TransferMode.COPY);
			}
			event.consume();
		});

		node.setOnDragExited(event -> {
			showDefaultDragAndDropMessage();
			event.consume();
		});

		node.setOnDragDropped(event -> {
			showDefaultDragAndDropMessage();
			final Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasFiles()) {
				success = true;
				final List<UploadEntity> uploads = uploadSelector.selectWithDragAndDrop(db);
				publishLocalFileUploads(uploads);
			}
			// Reported as complete whenever files were present, even if the selector returned no
			// uploads.
			event.setDropCompleted(success);
			event.consume();
		});
	}

	@SuppressWarnings("static-access")
	private void showDragAndDropAllowedMessage() {
		dragAndDropLabel1.setText("Now drop");
	}

	@SuppressWarnings("static-access")
	private void showDefaultDragAndDropMessage() {
		dragAndDropLabel1.setText("Drag and Drop");
	}

	/**
	 * The Delete key removes the selected row and asks first if its upload is not finished.
	 */
	private void assignDeleteFileEvent(final Node node) {
		node.setOnKeyPressed( new EventHandler<KeyEvent>() {
			@Override
			public void handle(final KeyEvent e) {
				if (e.getCode() == KeyCode.DELETE) {
					handleFileDeleteEvent(true);
					e.consume();
				}
			}
		});
	}

	/**
	 * Fills the speed choices from fastest to slowest and preselects Unlimited.
	 */
	private void assignSpeedLimitChange(final ChoiceBox<String> speedLimitBox) {
		speedLimitBox.setItems(FXCollections.observableArrayList(
		        RateLimitSpeed.UNLIMITED.getDescription(),
		                RateLimitSpeed.MBIT100.getDescription(),
		                        RateLimitSpeed.MBIT50.getDescription(),
		                                RateLimitSpeed.MBIT10.getDescription(),
		                                        RateLimitSpeed.MBIT5.getDescription(),
		                                                RateLimitSpeed.MBIT2.getDescription(),
		                                                        RateLimitSpeed.MBIT1.getDescription(),
		                                                                RateLimitSpeed.KBIT512.getDescription()));
		speedLimitBox.setValue(RateLimitSpeed.UNLIMITED.getDescription());
		speedLimitBox.getSelectionModel().selectedIndexProperty().addListener( new ChangeListener<Number>() {
			@Override
			public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
				// speed limit changes are not applied
			}
		});
	}

	/**
	 * Looks up the first row with this id; if there is none, nothing happens. Rows that are
	 * successful, failed or canceled are removed without asking and without publishing anything.
	 * An unfinished row is cancelled only when confirmation is requested and the user presses YES;
	 * with confirmationNeeded false it stays. Removal is posted with runLater because this is also
	 * reached from the reactor listener for removed files.
	 */
	private void handleFileDeleteEvent(final long fileId, final boolean confirmationNeeded) {
		final Optional<FileTableViewEntity> tableItem = tableView.getItems().stream().filter(e -> e.getId().longValue() == fileId).findFirst();
		if (!tableItem.isPresent()) { return; }

		String status = null;
		try {
			status = tableItem.get().getStatus();
		} catch (final Exception e1) {
			logger.error("Failed to process finding of file " + fileId, e1);
			return;
		}
		if (status.equals(FileUploadStatus.SUCCESSFUL.getDescription()) || status.equals(FileUploadStatus.FAILED.getDescription()) || status.equals(FileUploadStatus.CANCELED.getDescription())) {
			Platform.runLater(() -> {
				tableView.getItems().remove(tableItem.get());
				tableView.sort();
			});
			logger.log(AppConstants.STATE_LEVEL, "File # " + fileId + " removed from list.");
		} else if (confirmationNeeded) {
			final ButtonType pressedButton = DialogUtils.showDeleteFileConfirmationDialog(tableItem.get().getTitle());
			if ( (pressedButton != null) && (pressedButton == ButtonType.YES)) {
				logger.info("File # " + fileId + " cancelled transfer.");
				// The delete request is published before the row is queued for removal, so the
				// transfer side is told even though the view updates later.
				reactor.publish(EventChannels.DELETE_FILE_UPLOAD_CHANNEL, fileId);
				Platform.runLater(() -> {
					tableView.getItems().remove(tableItem.get());
					tableView.sort();
				});
				logger.log(AppConstants.STATE_LEVEL, "File # " + fileId + " removed from list.");
			}
		}
	}

	/**
	 * Acts on the current selection and does nothing when no row is selected.
	 */
	private void handleFileDeleteEvent(final boolean confirmationNeeded) {
		final FileTableViewEntity selectedItem = tableView.getSelectionModel().getSelectedItem();
		if (selectedItem == null) { return; }
		handleFileDeleteEvent(selectedItem.getId().longValue(), confirmationNeeded);
	}

	/**
	 * Null or empty lists are ignored. More than NEED_CONFIRMATION_UPLOADS_NUMBER uploads need the
	 * user's consent. The whole list then goes out as one event.
	 */
	private void publishLocalFileUploads(final List<UploadEntity> uploads) {
		if ( (uploads == null) || uploads.isEmpty()) { return; }
		if ( (uploads.size() > NEED_CONFIRMATION_UPLOADS_NUMBER) && !DialogUtils.showStartUploadConfirmation(uploads.size())) { return; }
		reactor.publish(EventChannels.CREATE_LOCAL_FILE_UPLOAD_CHANNEL, uploads);
	}

	@FXML
	public void handleFileOpenDialog() {
		final List<UploadEntity> uploads = uploadSelector.selectWithFileChooser(mainApp.getPrimaryStage());
		publishLocalFileUploads(uploads);
	}

	@FXML
	public void handleDirectoryOpenDialog() {
		final List<UploadEntity> uploads = uploadSelector.selectWithDirectoryChooser(mainApp.getPrimaryStage());
		publishLocalFileUploads(uploads);
	}

	/**
	 * Builds a remote upload from the field text and the application uid, publishes it and clears
	 * the field. The Enter handler calls this only while the button is enabled.
	 */
	@FXML
	public void handleFileByUrlUpload() {
		final String fileURL = fileUploadUrlField.getText();
		final String fileExtention = "." + Files.getFileExtension(fileURL);
		final UploadEntity uploadEntity = UploadEntityFactory.createRemoteUpload(applicationParamsHandler.getUid(), fileURL);
		reactor.publish(EventChannels.CREATE_REMOTE_FILE_UPLOAD_CHANNEL, uploadEntity);
		fileUploadUrlField.setText("");
	}

	/**
	 * Loads the local cube HTML into a WebView placed 60 px down in cubeRubePane. The pane is made
	 * transparent, and a 1 ms slide to x = -600 moves it off screen before opacity is restored, so
	 * it stays hidden until showCubeRubePane slides it back.
	 */
	private void initRubiksCubePane() {
		cubeWebView = new WebView();
		cubeWebView.setPrefSize(300, 500);
		cubeWebView.setContextMenuEnabled(false);
		final WebEngine webEngine = cubeWebView.getEngine();
		webEngine.load(new File(PathHelper.getCubeHTMLFileLocation()).toURI().toString());
		cubeWebView.setLayoutY(60);
		cubeRubePane.getChildren().add(cubeWebView);
		if (OsHelper.getOs() == OperatingSystem.LINUX) {
			cubeRubePane.setStyle("-fx-background-color: white; -fx-font-size : 8pt;");
		} else {
			cubeRubePane.setStyle("-fx-background-color: white;");
		}
		webEngine.setJavaScriptEnabled(true);
		cubeRubePane.setOpacity(0);
		cubeRubePane.setVisible(true);
		// Queued on the FX thread so the slide runs after the pane has been added and laid out.
		Platform.runLater(() -> {
			final TranslateTransition closeNav = new TranslateTransition(new Duration(1d), cubeRubePane);
			closeNav.setToX(-600.0);
			closeNav.play();
			cubeRubePane.setOpacity(1.0);
		});
	}

	/**
	 * Slides the pane back to its layout position over 350 ms.
	 */
	@FXML
	private void showCubeRubePane() {
		final TranslateTransition openNav = new TranslateTransition(new Duration(350), cubeRubePane);
		openNav.setToX(0);
		openNav.play();
	}

	@FXML
	private void hideCubeRubePane() {
		final TranslateTransition closeNav = new TranslateTransition(new Duration(350), cubeRubePane);
		// Uses the pane's current width rather than the fixed -600 used at start-up.
		closeNav.setToX(-(cubeRubePane.getWidth()));
		closeNav.play();
	}

	@FXML
	public void openLogsWindow() {
		mainApp.showLogsWindow();
	}

	/**
	 * Pressing Enter in the URL field submits it only when the upload button is enabled, which
	 * fileUploadUrlFieldChanged controls.
	 */
	private void assignRemoteFileUploadEnterEvent(final Node node) {
		node.setOnKeyPressed( new EventHandler<KeyEvent>() {
			@Override
			public void handle(final KeyEvent e) {
				if (e.getCode() == KeyCode.ENTER && !fileUploadUrlButton.isDisable()) {
					handleFileByUrlUpload();
					e.consume();
				}
			}
		});
	}

	private void addUploadEntitiesToTable(final List<UploadEntity> uploadEntities) {
		for (final UploadEntity ue : uploadEntities) {
			String fileName = ue.getUf_name().substring( ( ue.getUf_name().lastIndexOf("/") + 1), ue.getUf_name().length());
			fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
			String fileExtention = ue.getUf_name();
			fileExtention = "." + Files.getFileExtension(fileExtention);
			addFileToTable(ue.getUf_id(), fileName, fileExtention, FileUploadStatus.values()[ue.getUf_status()], ue.getUf_type());
		}
	}

	/**
	 * The button label follows the status: FAILED gives Reload and PAUSED gives Resume. A queued
	 * upload gets a disabled pause button. A queued remote upload is shown as IN_PROGRESS with
	 * speed "Importing". The row is added, sorted and the last row selected on the FX thread.
	 */
	private void addFileToTable(final long fileId, final String name, final String extention, FileUploadStatus fileUploadStatus, final String progress, final int uploadType) {
		final boolean isPaused = fileUploadStatus == FileUploadStatus.PAUSED;
		final boolean isReload = fileUploadStatus == FileUploadStatus.FAILED;
		final PauseReloadButton pauseButton = new PauseReloadButton(isPaused, isReload);
		final TerminateButton terminateButton = new TerminateButton();
		String speedText = "---";
		if (fileUploadStatus == FileUploadStatus.IN_QUEUE) {
			pauseButton.setDisable(true);
			if (uploadType == FileType.REMOTE.ordinal()) {
				fileUploadStatus = FileUploadStatus.IN_PROGRESS;
				speedText = "Importing";
			}
		}
		final FileTableViewEntity fileEntity = new FileTableViewEntity(fileId, progress, name, fileUploadStatus.getDescription(), speedText, "---", pauseButton, terminateButton);
		fileEntity.setType(uploadType);
		Platform.runLater(() -> {
			tableView.getItems().add(fileEntity);
			tableView.sort();
			final int index = tableView.getItems().size() - 1;
			tableView.getSelectionModel().select(index);
		});
	}

	/**
	 * New rows start at "0 %", which getViewEntityProgress parses as 0.0.
	 */
	private void addFileToTable(final long fileId, final String name, final String extention, final FileUploadStatus fileUploadStatus, final int uploadType) {
		addFileToTable(fileId, name, extention, fileUploadStatus, "0 %", uploadType);
	}

	public Main getMainApp() {
		return mainApp;
	}

	public void setMainApp(final Main mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Stops file transfer, then calls shutdown on both schedulers, which lets a pass already
	 * running finish but starts no new one.
	 */
	private void closeOrLogout() {
		reactorEventListeners.stopFileTransfer();
		internetConnectionScheduler.shutdown();
		progressUpdateScheduler.shutdown();
		if (isClosing) {
			mainApp.stop();
		} else {
			mainApp.showLoginLayout();
		}
	}

	/**
	 * These five listeners serve the view; reactorEventListeners.subscribeListeners registers the
	 * others.
	 */
	private void subscribeListeners() {
		reactor.subscribe(EventChannels.FILE_STATUS_UPDATE_CHANNEL, getFileUploadStatusUpdateListener());
		reactor.subscribe(EventChannels.FILE_TRANSFER_UPDATE_CHANNEL, getFileTransferProgressUpdateListener());
		reactor.subscribe(EventChannels.FILE_NAME_UPDATE_CHANNEL, getFileNameUpdateListener());
		reactor.subscribe(EventChannels.FILE_REMOVED_CHANNEL, getFileRemoveListener());
		reactor.subscribe(EventChannels.ADD_FILES_TO_TABLE_CHANNEL, getAddFileToTableListener());
	}

	/**
	 * Rows are posted with runLater first, then each progress refresh is posted with runLater.
	 * Both are queued from the same thread, so the FX thread adds the rows before the refreshes
	 * look them up.
	 */
	private Consumer<Event<?>> getAddFileToTableListener() {
		return event -> {
			@SuppressWarnings("unchecked")
			final List<UploadEntity> uploadEntities = (List<UploadEntity>) event.getData();
			addUploadEntitiesToTable(uploadEntities);
			updateUploadProgress(uploadEntities);
		};
	}

	/**
	 * Finds the row by id in a snapshot; unknown ids are ignored. The displayed status is set from
	 * the ordinal, then the switch adjusts the buttons and columns, and a table refresh is posted
	 * at the end.
	 */
	private Consumer<Event<?>> getFileUploadStatusUpdateListener() {
		return new Consumer<Event<?>>() {
			@Override
			public void accept(final Event<?> t) {
				final UploadEntity uploadEntity = (UploadEntity) t.getData();
				final int status = uploadEntity.getUf_status();
				final String fileName = uploadEntity.getUf_name();

				final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
				int element = -1;
				final long fileId = uploadEntity.getUf_id();
				for (int i = 0; i < viewEntities.size(); i++) {
					final FileTableViewEntity fileInfo = viewEntities.get(i);
					if (fileId == fileInfo.getId()) {
						element = i;
						break;
					}
				}
				if (element == -1) { return; }
				final int itemNumber = element;

				// Captured before the status is overwritten, because the PROVISIONED case needs to
				// know whether the row was paused.
				final boolean wasPaused = viewEntities.get(itemNumber).getStatus().equals(FileUploadStatus.PAUSED.getDescription());
				final FileTableViewEntity fileTableViewEntity = tableView.getItems().get(itemNumber);
				fileTableViewEntity.setStatus(getTextFileStatus(status));
				final PauseReloadButton pauseButton = viewEntities.get(itemNumber).getPauseButton();
				switch (FileUploadStatus.values()[status]) {
				case IN_QUEUE:
					disablePauseButton(fileTableViewEntity, pauseButton);
					break;
				case REGISTERED:
					enablePauseButton(fileTableViewEntity, pauseButton);
					break;
				// A failed upload turns its pause button into Reload and has the delete button's
				// updateItem called with a null item.
				case FAILED:
					pauseButton.setIsForReload(true);
					removeTerminateButton(itemNumber);
					pauseButton.updateItem(pauseButton, false);
					fileTableViewEntity.setPauseButton(pauseButton);
					break;
				// Both statuses clear speed and time left and force the progress to "100 %",
				// whatever the last percentage was.
				case VALIDATION:
				case SUCCESSFUL:
					removeTerminateButton(itemNumber);
					disablePauseButton(fileTableViewEntity, pauseButton);
					fileTableViewEntity.setPauseButton(pauseButton);
					fileTableViewEntity.setProgress("100 %");
					fileTableViewEntity.setSpeed("---");
					fileTableViewEntity.setTimeLeft("---");
					break;
				case IN_PROGRESS:
					break;
				case PAUSED:
					fileTableViewEntity.setStatus(FileUploadStatus.PAUSED.getDescription());
					fileTableViewEntity.setSpeed("---");
					pauseButton.setText("Resume");
					pauseButton.setIsPaused(true);
					fileTableViewEntity.setPauseButton(pauseButton);
					break;
				// A row that was showing paused and now reaches PROVISIONED is switched back to a
				// Pause button in the view by resumeFileUpload.
				case PROVISIONED:
					enablePauseButton(fileTableViewEntity, pauseButton);
					//resume paused upload
					if (wasPaused) {
						resumeFileUpload(uploadEntity.getUf_id());
					}
					break;
				case CANCELED:
					break;
				default:
					break;
				}

				Platform.runLater(() -> tableView.refresh());
			}
		};
	}

	/**
	 * updateItem is called directly so that the cell redraws the label or hides the button at
	 * once.
	 */
	private void enablePauseButton(final FileTableViewEntity fileTableViewEntity, final PauseReloadButton pauseButton) {
		pauseButton.setDisable(false);
		pauseButton.updateItem(pauseButton, false);
		fileTableViewEntity.setPauseButton(pauseButton);
	}

	private void disablePauseButton(final FileTableViewEntity fileTableViewEntity, final PauseReloadButton pauseButton) {
		pauseButton.setDisable(true);
		pauseButton.updateItem(pauseButton, false);
		fileTableViewEntity.setPauseButton(pauseButton);
	}

	/**
	 * Events with file id 0 are dropped. Other events add their bytes to the aggregator for the
	 * daemon and refresh the percentage immediately.
	 */
	private Consumer<Event<?>> getFileTransferProgressUpdateListener() {
		return event -> {
			final ProgressUpdateEntity progressUpdateEntity = (ProgressUpdateEntity) event.getData();
			if (progressUpdateEntity.getFileId() == 0) { return; }
			final long currentFileBytesTransferred = progressUpdateEntity.getBytesTransferred();
			fileTransferAggregatorMap.merge(progressUpdateEntity.getFileId(), currentFileBytesTransferred, Long::sum);
			updateUploadProgress(progressUpdateEntity.getFileId());
		};
	}

	/**
	 * The event data is a map with "fileId" and "fileName". Deleting without confirmation removes
	 * only finished rows; the dialog is shown in any case.
	 */
	private Consumer<Event<?>> getFileRemoveListener() {
		return new Consumer<Event<?>>() {
			@Override
			public void accept(final Event<?> t) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> eventData = (Map<String, Object>) t.getData();
				final Long fileId = (Long) eventData.get("fileId");
				final String fileName = (String) eventData.get("fileName");
				handleFileDeleteEvent(fileId, false);
				DialogUtils.showFileRemovedDialog(fileName, false);
			}
		};
	}

	/**
	 * Sets the title to the full uf_name as received, without the path trimming that
	 * addUploadEntitiesToTable applies.
	 */
	private Consumer<Event<?>> getFileNameUpdateListener() {
		return new Consumer<Event<?>>() {
			@Override
			public void accept(final Event<?> t) {
				final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());

				final UploadEntity uploadEntity = (UploadEntity) t.getData();
				int element = -1;
				for (int i = 0; i < viewEntities.size(); i++) {
					if (uploadEntity.getUf_id() == viewEntities.get(i).getId()) {
						element = i;
						break;
					}
				}

				if (element == -1) { return; }
				viewEntities.get(element).setTitle(uploadEntity.getUf_name());
			}
		};
	}

	/**
	 * Reads the percentage from fileBean. A null result means the file is no longer in the
	 * database, so the row is left alone. The text changes only when the value rises by at least
	 * 0.1 points: with "42.0%" shown, 42.05 is skipped and 42.1 becomes "42.1%". Decreases are
	 * ignored.
	 */
	private void updateUploadProgress(final long fileId) {
		final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
		final Double progressPercent = fileBean.getTransferProgress(fileId);
		if (progressPercent == null) {
			logger.info("Progress of file #{} was not updated because it doesn't exist in DB", fileId);
			return;// if file is removed, it won't be found in DB, so progress should not be updated
		}

		int element = -1;
		for (int i = 0; i < viewEntities.size(); i++) {
			if (fileId == viewEntities.get(i).getId()) {
				element = i;
				break;
			}
		}

		if (element == -1) { return; }
		final Double currentProgressPercent = getViewEntityProgress(element);
		if ( ( (progressPercent - currentProgressPercent) >= 0.1)) {
			final int finalElement = element;
			Platform.runLater(() -> {
				viewEntities.get(finalElement).setProgress(String.format("%.1f%%", progressPercent));
				logger.info("Progress of file #{} was updated. Now it is {} %", fileId, progressPercent);
			});
		}
	}

	/**
	 * Removes '%' and parses the rest; Double.parseDouble ignores the space left by "0 %". Text
	 * that does not parse counts as 0.0, so any later value of 0.1 or more replaces it.
	 */
	private Double getViewEntityProgress(final int element) {
		final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
		final String viewEntityProgress = viewEntities.get(element).getProgress();
		Double progress = 0.0;
		try {
			progress = Double.parseDouble(viewEntityProgress.replaceAll("%", ""));
		} catch (final Exception e) {
			// skip incorrect value
		}
		return progress;
	}

	/**
	 * Each refresh is queued separately on the FX thread, one per upload.
	 */
	private void updateUploadProgress(final List<UploadEntity> uploadEntities) {
		uploadEntities.stream().map(UploadEntity::getUf_id).forEach( uploadId -> Platform.runLater(() -> updateUploadProgress(uploadId)));
	}

	/**
	 * Calls updateItem with a null item on the row's stored TerminateButton, then posts a refresh
	 * and sort.
	 */
	private void removeTerminateButton(final int element) {
		final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
		final FileTableViewEntity fileTableViewEntity = viewEntities.get(element);
		final TerminateButton terminateButton = fileTableViewEntity.getTerminateButton();
		terminateButton.updateItem(null, false);
		fileTableViewEntity.setTerminateButton(terminateButton);
		Platform.runLater(() -> {
			tableView.refresh();
			tableView.sort();
		});
	}

	/**
	 * A single-thread scheduler whose task starts immediately and repeats every 5 seconds until
	 * closeOrLogout shuts it down.
	 */
	private void startInternetConnectionVerificationDaemon() {
		internetConnectionScheduler = Executors.newScheduledThreadPool(1);
		final Runnable handler = new Runnable() {
			@Override
			public void run() {
			}
		};
		internetConnectionScheduler.scheduleAtFixedRate(handler, 0, 5, TimeUnit.SECONDS);
	}

	/**
	 * Every 15 seconds, after an initial 15 second delay, the bytes gathered since the last pass
	 * are converted into speed and time left for local uploads that are IN_PROGRESS. Any exception
	 * is caught and logged, because scheduleAtFixedRate stops repeating a task that throws.
	 */
	private void startProgressUpdateDaemon() {
		progressUpdateScheduler = Executors.newScheduledThreadPool(1);
		final Runnable handler = new Runnable() {
			@Override
			public void run() {
				try {
					final Map<Long, Long> fileTransferAggregatorMapCopy = new HashMap<>();
					// Each key is removed as it is copied. Bytes merged after that removal start a
					// new entry and are counted on the next pass instead of being lost.
					fileTransferAggregatorMap.keySet().forEach(fileId -> fileTransferAggregatorMapCopy.put(fileId, fileTransferAggregatorMap.remove(fileId)));
					final Map<Long, Integer> fileIdTableIdMapper = new HashMap<>();
					// The table is read on the FX thread, and get() blocks this scheduler thread
					// until that read is done.
					final FutureTask<List<FileTableViewEntity>> viewEntitiesTask = new FutureTask<>(() -> new ArrayList<>(tableView.getItems()));
					Platform.runLater(viewEntitiesTask);
					final List<FileTableViewEntity> viewEntities = viewEntitiesTask.get();
					for (int i = 0; i < viewEntities.size(); i++) {
						final long tableFileId = viewEntities.get(i).getId();
						fileIdTableIdMapper.put(tableFileId, i);
					}
					for (final Map.Entry<Long, Long> entity : fileTransferAggregatorMapCopy.entrySet()) {
						final long fileId = entity.getKey();
						final long bytesTransferredPerIteration = entity.getValue();
						if (bytesTransferredPerIteration < 0) {
							continue;
						}
						final UploadEntity uploadEntity = uploadDao.find(fileId);
						if (uploadEntity == null) {
							continue;
						}
						final long transferredBytesInGeneral = uploadEntity.getUf_bytes_transfered();
						final long fileSize = uploadEntity.getUf_size();
						// Matches the 15 second schedule period, so the drained bytes are treated
						// as one 15000 ms window.
						final long timeDiffPerIteration = 15000;
						if (uploadEntity.getUf_status() == FileUploadStatus.IN_PROGRESS.ordinal() && uploadEntity.getUf_type() != FileType.REMOTE.ordinal()) {
							final Integer element = fileIdTableIdMapper.get(fileId);
							if (element == null) {
								logger.warn("Problem updating status of file #" + fileId + ". No such fileId in table list.");
								continue;
							}
							// For example, 30,000,000 bytes in the window give 2000 bytes per ms.
							// With 60,000,000 bytes still to go, the time left is 60,000,000 ×
							// 15000 / 30,000,000 = 30,000 ms.
							final double speedInBytesPerMillis = 1.0 * bytesTransferredPerIteration / timeDiffPerIteration;
							final double lastTimeInMillis = (fileSize - transferredBytesInGeneral) * ( (double) timeDiffPerIteration / bytesTransferredPerIteration);
							if (element == -1) {
								continue;
							}
							final int finalElement = element;
							Platform.runLater(() -> {
								viewEntities.get(finalElement).setSpeed(FormatUtil.getSpeedFormattedOutputString(speedInBytesPerMillis));
								viewEntities.get(finalElement).setTimeLeft(FormatUtil.getTimeLeftFormattedOutputString(lastTimeInMillis));
								logger.info("Speed of file #" + fileId + " was updated. Now it is " + speedInBytesPerMillis + " bytes/millisecond.");
								logger.info("Time left of file #" + fileId + " was updated. Now it is " + lastTimeInMillis + " milliseconds.");
							});
						}
					}
				} catch (final Exception e) {
					logger.error("Error in progress updater daemon: ", e);
				}
			}
		};
		progressUpdateScheduler.scheduleAtFixedRate(handler, 15, 15, TimeUnit.SECONDS);
	}

	/**
	 * The id indexes FileUploadStatus.values() directly, so a value outside the enum's range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String getTextFileStatus(final Integer uploadStatusId) {
		return FileUploadStatus.values()[uploadStatusId].getDescription();
	}

	/**
	 * Returns true only if the user pressed YES, after marking the controller as closing and
	 * tearing down.
	 */
	public boolean prepareForClose() {
		final ButtonType pressedButton = DialogUtils.showCloseConfirmationDialog();
		if ( (pressedButton != null) && (pressedButton == ButtonType.YES)) {
			isClosing = true;
			closeOrLogout();
			return true;
		}
		return false;
	}

	/**
	 * Shows the same dialog as prepareForClose but leaves isClosing false, so closeOrLogout
	 * returns to the login layout.
	 */
	public boolean prepareForLogout() {
		final ButtonType pressedButton = DialogUtils.showCloseConfirmationDialog();
		if ( (pressedButton != null) && (pressedButton == ButtonType.YES)) {
			closeOrLogout();
			return true;
		}
		return false;
	}

	/**
	 * Publishes the pause request and logs it. The row's label changes when the PAUSED status
	 * event comes back through the status listener.
	 */
	private void pauseFileUpload(final long fileId) {
		final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
		int element = -1;
		for (int i = 0; i < viewEntities.size(); i++) {
			if (fileId == viewEntities.get(i).getId()) {
				element = i;
				break;
			}
		}

		final int itemNum = element;
		reactor.publish(EventChannels.PAUSE_UPLOAD_CHANNEL, fileId);
		logger.log(AppConstants.STATE_LEVEL, "File # " + fileId + " paused transfer.");
	}

	/**
	 * Updates only the view, setting the status to PROVISIONED and the button back to Pause; no
	 * event is published here. Unknown ids are ignored.
	 */
	private void resumeFileUpload(final long fileId) {
		final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
		int element = -1;
		for (int i = 0; i < viewEntities.size(); i++) {
			if (fileId == viewEntities.get(i).getId()) {
				element = i;
				break;
			}
		}

		if (element == -1) { return; }
		final int itemNum = element;
		final FileTableViewEntity fileTableViewEntity = tableView.getItems().get(itemNum);
		fileTableViewEntity.setStatus(FileUploadStatus.PROVISIONED.getDescription());
		final PauseReloadButton pauseButton = viewEntities.get(itemNum).getPauseButton();
		pauseButton.setText("Pause");
		pauseButton.setIsPaused(false);
		fileTableViewEntity.setPauseButton(pauseButton);
		Platform.runLater(() -> {
			tableView.refresh();
			tableView.sort();
		});
		logger.log(AppConstants.STATE_LEVEL, "File # " + fileId + " resumed transfer.");
	}

	/**
	 * Resets the row to IN_QUEUE with a disabled Pause button and the reload flag cleared, then
	 * publishes the reload request. It is reached from the row's own button, so the row is
	 * expected to be in the table.
	 */
	private void reloadFileUpload(final long fileId) {
		final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
		int element = -1;
		for (int i = 0; i < viewEntities.size(); i++) {
			if (fileId == viewEntities.get(i).getId()) {
				element = i;
				break;
			}
		}

		final int itemNum = element;
		final FileTableViewEntity fileTableViewEntity = tableView.getItems().get(itemNum);
		fileTableViewEntity.setStatus(FileUploadStatus.IN_QUEUE.getDescription());
		final PauseReloadButton pauseButton = viewEntities.get(itemNum).getPauseButton();
		pauseButton.setText("Pause");
		pauseButton.setIsPaused(false);
		pauseButton.setIsForReload(false);
		pauseButton.setDisable(true);
		fileTableViewEntity.setPauseButton(pauseButton);
		Platform.runLater(() -> {
			tableView.refresh();
			tableView.sort();
		});
		reactor.publish(EventChannels.RELOAD_FILE_UPLOAD_CHANNEL, fileId);
		logger.log(AppConstants.STATE_LEVEL, "File # {} sent to reupload.", fileId);
	}

	/**
	 * Runs on key events in the URL field and enables the button only while the trimmed text is
	 * non-empty.
	 */
	@FXML
	public void fileUploadUrlFieldChanged(final KeyEvent keyEvent) {
		if (fileUploadUrlField.getText().trim().isEmpty()) {
			fileUploadUrlButton.setDisable(true);
		} else {
			fileUploadUrlButton.setDisable(false);
		}
	}

	/**
	 * On the first update for each file id, the row looks up the upload in the database and shows
	 * the import popover if it is remote. The id is recorded either way, so the lookup happens
	 * once per file.
	 */
	class PopOverTableRow extends TableRow<FileTableViewEntity> {
		@Override
		public void updateItem(final FileTableViewEntity item, final boolean empty) {
			super.updateItem(item, empty);
			if ( (item != null) && !initialPopupShownForFile.contains(item.getId())) {
				final UploadEntity ue = uploadDao.find(item.getId());
				if (ue.getUf_type() == FileType.REMOTE.ordinal()) {
					DialogUtils.showRemoteFileIsBeingImportedPopOver(getTableView(), true);
				}
				initialPopupShownForFile.add(item.getId());
			}
		}
	}

	/**
	 * A table cell that holds one Delete button. Clicking it selects the cell's row and runs the
	 * delete flow with confirmation.
	 */
	public class TerminateButton extends TableCell<FileTableViewEntity, TerminateButton> {
		private final String DEFAULT_BUTTON_NAME = "Delete";

		private Button terminateButton = new Button(DEFAULT_BUTTON_NAME);

		public TerminateButton() {
			terminateButton.setFont(UPLOAD_CONTROL_BUTTON_FONT);
			terminateButton.setOnAction(event -> {
				tableView.getSelectionModel().select(getTableRow().getIndex());
				handleFileDeleteEvent(true);
			});
		}

		/**
		 * Empty cells show nothing. Otherwise the button is shown; a disabled item disables it,
		 * and an enabled one copies its text, falling back to "Delete" when that text is null.
		 */
		@Override
		protected void updateItem(final TerminateButton t, final boolean empty) {
			super.updateItem(t, empty);
			if (!empty) {
				Button button = terminateButton;
					if (t != null) {
						if (t.isDisable()) {
							terminateButton.setDisable(true);
						} else {
							terminateButton.setText(t.getText() == null ? DEFAULT_BUTTON_NAME : t.getText());
						}
					} else {
						setGraphic(null);
					}
					setGraphic(terminateButton);
					terminateButton = button;
			} else {
				setGraphic(null);
			}
		}
	}

	/**
	 * Serves as the pause column's cell and also as the value stored in each row, whose isPaused
	 * and isForReload flags choose the label. Reload wins over Resume, and Resume wins over Pause.
	 */
	public class PauseReloadButton extends TableCell<FileTableViewEntity, PauseReloadButton> {
		public static final String PAUSE_BUTTON_NAME = "Pause";
		public static final String RESUME_BUTTON_NAME = "Resume";
		public static final String RELOAD_BUTTON_NAME = "Reload";

		private Button pauseReloadButton;
		private boolean isPaused;
		private boolean isForReload;

		public PauseReloadButton(final boolean isPaused, final boolean isForReload) {
			pauseReloadButton = new Button(isForReload ? RELOAD_BUTTON_NAME : isPaused ? RESUME_BUTTON_NAME : PAUSE_BUTTON_NAME);
			pauseReloadButton.setFont(UPLOAD_CONTROL_BUTTON_FONT);
			pauseReloadButton.setPrefWidth(UPLOAD_CONTROL_BUTTON_WIDTH);
			pauseReloadButton.setMinWidth(UPLOAD_CONTROL_BUTTON_WIDTH);
			pauseReloadButton.setMaxWidth(UPLOAD_CONTROL_BUTTON_WIDTH);
			this.isPaused = isPaused;
			this.isForReload = isForReload;
			// Selects the cell's row, then chooses the action from the button's current text:
			// Reload re-queues the file, Pause sends a pause request, and anything else publishes
			// a resume request.
			pauseReloadButton.setOnAction(event -> {
				final List<FileTableViewEntity> viewEntities = new ArrayList<>(tableView.getItems());
				tableView.getSelectionModel().select(getTableRow().getIndex());
				final int selectedIndex = tableView.getSelectionModel().getSelectedIndex();
				final FileTableViewEntity tableViewEntity = viewEntities.get(selectedIndex);
				final long fileId = tableViewEntity.getId();
				final Button pauseReloadButton = (Button) event.getSource();
				if (pauseReloadButton.getText().equals(RELOAD_BUTTON_NAME)) {
					reloadFileUpload(fileId);
				} else {
					if (pauseReloadButton.getText().equals(PAUSE_BUTTON_NAME)) {
						pauseFileUpload(fileId);
					} else {
						reactor.publish(EventChannels.RESUME_UPLOAD_CHANNEL, fileId);
					}
				}
			});
		}

		/**
		 * t is the row's stored PauseReloadButton. If it is disabled the cell shows no graphic;
		 * otherwise the label is recomputed from t's flags.
		 */
		@Override
		protected void updateItem(final PauseReloadButton t, final boolean empty) {
			super.updateItem(t, empty);
			if (!empty) {
				Button button = pauseReloadButton;
					if (t != null) {
						if (t.isDisable()) {
							// Cleared only so that setGraphic below shows nothing; the original
							// button is put back right after, so later updates can show it again.
							pauseReloadButton = null;
						} else {
							pauseReloadButton.setText(t.isForReload() ? RELOAD_BUTTON_NAME : t.isPaused() ? RESUME_BUTTON_NAME : PAUSE_BUTTON_NAME);
						}
					}
				setGraphic(pauseReloadButton);
				pauseReloadButton = button;
			} else {
				setGraphic(null);
			}
		}

		public boolean isPaused() {
			return isPaused;
		}

		public void setIsPaused(final boolean isPaused) {
			this.isPaused = isPaused;
		}
		public boolean isForReload() {
			return isForReload;
		}

		public void setIsForReload(final boolean isForReload) {
			this.isForReload = isForReload;
		}
	}
}
