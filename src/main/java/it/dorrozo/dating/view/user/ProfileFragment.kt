/*
 * Shows another user's profile: a full-size picture, chat, favorite and like actions, and tabs
 * that switch the children of a ViewSwitcher. A ProfileViewModel built from the navigation
 * argument's user is loaded in onCreate. onViewCreated wires the toolbar menu, buttons and data
 * binding, then setupPhotoSections builds the public photo grid and, when isPremium() is true, a
 * private grid whose request panel follows the privateAccess code of the loaded UserInfo. Both
 * grids read LiveData derived from profileViewModel.userInfo and add their empty, loading and
 * call-to-action views to one shared scene root. Private-album requests run in view-scoped
 * coroutines in sendPrivatePicsRequest and sendNoPrivatePicsRequest, which the click listeners and
 * retry snackbars in this package call back into.
 */
package it.dorrozo.dating.view.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.get
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.ActivityNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navOptions
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.analytics.AnalyticsEventNames
import it.dorrozo.dating.databinding.FragmentProfileBinding
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.media.RoundedCornersTransformation
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.UserInfo
import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.interaction.Requested
import it.dorrozo.dating.interaction.handle
import it.dorrozo.dating.interaction.isLimitReached
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.linkToToolbar
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.util.showSnackbar
import it.dorrozo.dating.util.transformToListLiveData
import it.dorrozo.dating.view.FeatureDialog
import it.dorrozo.dating.view.NavActions
import it.dorrozo.dating.view.PhotoAdapter
import it.dorrozo.dating.view.custom.AppBarProfileView
import it.dorrozo.dating.view.custom.GridSpacingDecoration
import it.dorrozo.dating.view.custom.ProgressButton
import it.dorrozo.dating.view.helpers.ListProgressOverlay
import it.dorrozo.dating.view.helpers.ListStateManager
import it.dorrozo.dating.view.helpers.EmptyStateAdapter
import it.dorrozo.dating.viewmodel.HomeViewModel
import it.dorrozo.dating.viewmodel.ProfileViewModel
import it.dorrozo.dating.viewmodel.Resource
import kotlinx.coroutines.launch
import org.jetbrains.anko.dip
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * The layout is inflated through the Fragment constructor argument, so there is no onCreateView
 * and onViewCreated receives the fragment_profile view tree.
 */
class ProfileFragment : Fragment(R.layout.fragment_profile) {

    private val args by navArgs<ProfileFragmentArgs>()
    private val homeViewModel by viewModel<HomeViewModel>()
    /** One loader for each view, bound to that view's lifecycle: set in onViewCreated. */
    private lateinit var mediaLoader: ImageLoader
    /**
     * Koin builds the view model with the user from the navigation arguments, so the arguments
     * must be present when this delegate is first read.
     */
    private val profileViewModel by viewModel<ProfileViewModel> { parametersOf(args.user) }
    /**
     * Lazy, so the list LiveData derived from userInfo is created once and the same instance is
     * shared by the grid's state manager and by PublicPhotosObserver.
     */
    private val publicPhotos
            by lazy { profileViewModel.userInfo.transformToListLiveData { it.publicPics } }
    /**
     * Lazy like publicPhotos; it is read only from the branch of setupPhotoSections where
     * isPremium() is true.
     */
    private val privatePhotos
            by lazy { profileViewModel.userInfo.transformToListLiveData { it.privatePics } }

    /**
     * Mostra il fragment di blocco utente.
     */
    private fun showBlockUserDialog() {
        UserBlockDialogFragment.launch(childFragmentManager, profileViewModel.user)
    }


    /**
     * Unlike the block dialog, which takes profileViewModel.user, the report dialog needs the
     * loaded UserInfo.
     */
    private fun showReportPictureDialog() {
        // No dialog appears until profileViewModel.userInfo holds a value, so a tap before that is ignored.
        profileViewModel.userInfo.value?.getOrNull()?.let {
            ReportPictureDialogFragment.launch(childFragmentManager, it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This must run first, because the profile picture load below and setupPhotoSections both
        // use mediaLoader, and reading the lateinit field before it is set would throw.
        mediaLoader = get { parametersOf(viewLifecycleOwner) }

        val toolbar = view.findViewById<Toolbar>(ViewIds.profileToolbar)
        ToolbarUtils.setupToolbar(toolbar)

        toolbar.apply {
            // The listener returns true for the block and report items and false for any other
            // item, which leaves that item unhandled.
            inflateMenu(R.menu.profile)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_block_user -> {
                        showBlockUserDialog()
                        true
                    }
                    R.id.menu_report_picture -> {
                        showReportPictureDialog()
                        true
                    }
                    else -> false
                }
            }
        }

        view.findViewById<AppBarProfileView>(ViewIds.ivProfilePicture).apply {
            val appBar = view.findViewById<AppBarLayout>(ViewIds.profileAppBarLayout)
            parentAppBarLayout = appBar
        }

        FragmentProfileBinding.bind(view).apply {
            // Setting the lifecycle owner lets the binding observe its LiveData expressions while
            // the view lifecycle is active. Without an owner, those expressions would not refresh.
            lifecycleOwner = viewLifecycleOwner
            viewModel = profileViewModel
        }

        view.findViewById<TabLayout>(ViewIds.profileContentTabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab) {

                    // The tab index is used directly as the ViewSwitcher child index, so tab order
                    // must match child order. Tab 0 shows child 0, the photo sections built in
                    // setupPhotoSections.
                    view.findViewById<ViewSwitcher>(ViewIds.contentContainer).displayedChild =
                        tab.position

                }

                // Unselecting or reselecting a tab needs no action, because the switcher only
                // follows the selected tab.
                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })

        view.findViewById<NestedScrollView>(ViewIds.profileNestedScrollView)
            .linkToToolbar(view.findViewById(ViewIds.profileToolbar))

        //Carica l'immagine del profilo a schermo intero.
        mediaLoader.load(
            profileViewModel.user.picFullSize,
            view.findViewById(ViewIds.ivProfilePicture),
            PlaceholderImageConfigurer
        )

        view.findViewById<Button>(ViewIds.btnProfileChat).apply {
            setOnClickListener {
                val dir = NavActions.chatAction(args.user)
                // The back stack is popped to chatFragment before navigating, and launchSingleTop
                // avoids a second copy of the destination on top.
                findNavController().navigate(dir, navOptions(ChatNavOptionsConfigurer))

                this@ProfileFragment.get<FirebaseAnalytics>()
                    .logEvent(AnalyticsEventNames.profileChat, null)
            }
        }

        view.findViewById<Button>(ViewIds.btnProfileFavorite).apply {

            setOnClickListener {

                // A user without premium gets the FAVORITES feature dialog instead of the action.
                when {
                    // L'utente utilizza già questa funzionalità, aggiunge ai preferiti.
                    profileViewModel.isPremium() -> {

                        when {
                            // The analytics event is logged only when addToFavorites returns true.
                            // A false result produces no feedback here.
                            profileViewModel.addToFavorites() -> {

                                this@ProfileFragment.get<FirebaseAnalytics>()
                                    .logEvent(AnalyticsEventNames.profileFavorite, null)
                            }
                        }
                    }

                    else -> {

                        FeatureDialog(requireActivity(), Feature.FAVORITES).show()
                    }
                }
            }
        }

        view.findViewById<Button>(ViewIds.btnProfileLike).apply {

            // The button starts disabled when the user is already liked. After a successful like
            // the button is simply re-enabled, without checking isLiked again.
            isEnabled = profileViewModel.user.isLiked.not()

            setOnClickListener { button ->

                viewLifecycleOwner.lifecycleScope
                    .launch {

                        // The button is disabled while the suspend like call runs, which blocks
                        // double taps. Only an ActionSuccess result re-enables it, so any other
                        // result leaves the button disabled until the view is recreated.
                        button.isEnabled = false

                        when (val result = profileViewModel.like()) {

                            is ActionSuccess -> {

                                button.isEnabled = true

                                // Even on ActionSuccess, isLimitReached may flag the result, and
                                // then the UNLIMITED_MATCH feature dialog is shown.
                                if (isLimitReached(result)) {

                                    FeatureDialog(
                                        requireActivity(),
                                        Feature.UNLIMITED_MATCH
                                    ).show()
                                }
                            }
                        }
                    }

                // This runs right after the coroutine is launched, not after it finishes, so the
                // like event is logged for every tap whatever the outcome.
                this@ProfileFragment.get<FirebaseAnalytics>()
                    .logEvent(AnalyticsEventNames.profileLike, null)
            }
        }

        // Only the first switcher child receives the photo sections. The [0] getter comes from
        // androidx.core.view, and the cast throws if that child is not a ViewGroup.
        view.findViewById<ViewSwitcher>(ViewIds.contentContainer)[0]
            .let {

                setupPhotoSections(it as ViewGroup)
            }
    }

    /**
     * Any other case goes to the superclass, including a matching request code paired with a
     * result other than RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when {

            // This request code, paired with RESULT_OK, removes this profile from the back stack.
            requestCode == 11 && resultCode == Activity.RESULT_OK -> {
                findNavController().popBackStack()
            }

            // The success snackbar needs the root as a ViewGroup. If the view is gone or is not a
            // ViewGroup, nothing is shown.
            requestCode == 55 && resultCode == Activity.RESULT_OK -> {

                (view as? ViewGroup)?.let { showSnackbar(it, getString(R.string.profile_report_picture_success)) }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs once per fragment instance, so the load is not repeated when only the view
        // is recreated, and it starts before onViewCreated binds the data.
        profileViewModel.load()

    }

    /**
     * Builds the public grid for every user. It then builds either the private grid with its
     * request panel, when isPremium() is true, or a locked CTA offering the PRIVATE_PICURES
     * feature. isPremium() is read once here, so a change of status shows only after the view is
     * rebuilt.
     */
    private fun setupPhotoSections(sectionsSwitcherChildView: ViewGroup) {

        // The private grid looks up sceneRoot again by the same id. Both grids therefore add their
        // empty-state, loading and CTA views to this one ConstraintLayout.
        val scene = sectionsSwitcherChildView.findViewById<ConstraintLayout>(ViewIds.sceneRoot)
        val publicRecyclerView =
            sectionsSwitcherChildView.findViewById<RecyclerView>(ViewIds.profilePubPhotosRecView)

        // This must come before attachPublicPhotoClickListener below, which throws
        // IllegalStateException unless the adapter set here is a PhotoAdapter.
        publicRecyclerView.setupPhotoList(
            scene,
            publicPhotos,
            null
        )

        // PublicPhotosObserver submits each resource's list to the grid's adapter, alongside the
        // ListStateManager that is bound to the same LiveData.
        publicPhotos.observe(
            LifecycleOwner(PublicPhotosLifecycleRef(viewLifecycleOwner)),
            PublicPhotosObserver(sectionsSwitcherChildView)
        )

        //configura il tap sulle foto pubbliche
        attachPublicPhotoClickListener(
            sectionsSwitcherChildView.findViewById(ViewIds.profilePubPhotosRecView)
        )

        if (profileViewModel.isPremium()) {

            // LiveData delivers values only once the view lifecycle is STARTED, which happens
            // after onViewCreated returns. By then setupPhotoList below has given the private grid
            // its PhotoAdapter. Resources that are not isSuccess() are ignored.
            profileViewModel.userInfo.observe(
                LifecycleOwner(PrivatePhotosLifecycleRef(viewLifecycleOwner)),
                Observer { optionalInfo ->

                    optionalInfo?.let { resource ->

                        PhotoAdapter.from(
                            sectionsSwitcherChildView.findViewById<RecyclerView>(ViewIds.profilePrivPhotosRecView)
                        )?.let { adapter ->

                            if (resource.isSuccess()) {

                                val info = resource.requireData()
                                // Each successful userInfo value redraws the private request panel
                                // and resubmits the private photos.
                                updatePrivatePhotos(sectionsSwitcherChildView, adapter, info)
                            }
                        }
                    }
                }
            )

            val privateScene =
                sectionsSwitcherChildView.findViewById<ConstraintLayout>(ViewIds.sceneRoot)
            val privateRecyclerView =
                sectionsSwitcherChildView.findViewById<RecyclerView>(ViewIds.profilePrivPhotosRecView)

            // Unlike the public grid, this call passes userInfo, which turns on the CTA check
            // inside setupPhotoList.
            privateRecyclerView.setupPhotoList(
                privateScene,
                privatePhotos,
                profileViewModel.userInfo
            )
        } else {

            // A user without premium gets no request panel, and the ViewStub's CTA takes its
            // place.
            sectionsSwitcherChildView.findViewById<FrameLayout>(ViewIds.privRequestContainer).visibility =
                View.GONE

            // ViewStub.inflate works only once, because the stub leaves the hierarchy. This call
            // runs once for each fresh view created in onViewCreated.
            sectionsSwitcherChildView.findViewById<ViewStub>(ViewIds.stubAlbumCta).inflate().apply {
                findViewById<TextView>(R.id.tvCta)
                    .setText(R.string.profile_locked_no_private_photos_cta)

                findViewById<Button>(ViewIds.btnPremiumPrivRequestAccess).apply {

                    setOnClickListener {

                        FeatureDialog(requireActivity(), Feature.PRIVATE_PICURES).show()
                    }
                }
            }
        }
    }


    /**
     * Mostra la lista di foto da vedere nella gallery.
     */
    private fun RecyclerView.setupPhotoList(
        // Scena a cui appartiene la recycler view
        rootScene: ConstraintLayout,
        photoDataSource: LiveData<Resource<List<Photo>>>,
        userInfo: LiveData<Resource<UserInfo>>?
    ) {

        // The grid declares that its size does not depend on its content, so RecyclerView can skip
        // re-measuring itself when items change.
        setHasFixedSize(true)

        // Each grid gets a fresh PhotoAdapter built with the mediaLoader from onViewCreated, and
        // later casts to PhotoAdapter rely on this assignment. The decoration below reads
        // spanCount from the layout's GridLayoutManager, so the layout must declare one or the
        // cast fails.
        adapter = PhotoAdapter(
            mediaLoader,
            homeViewModel
        )

        // 4dp converted for the screen density, e.g. 8px at density 2.0.
        addItemDecoration(
            //Distanza tra le foto di 4dp.
            GridSpacingDecoration(
                context.dip(4),
                (layoutManager as GridLayoutManager).spanCount
            )
        )

        //Aggiunge la view vuota alla scena.
        val cta =
            layoutInflater
                .inflate(
                    R.layout.layout_private_send_no_album_request_pending,
                    rootScene,
                    false
                )
                .apply inflated@{

                    // The CTA is inflated without being attached, given layout params from
                    // ListStateManager, started as GONE, then added to the scene by hand.
                    layoutParams = ListStateManager.createLayoutParams(this@setupPhotoList, 0, 0)
                    visibility = View.GONE
                    // Each call adds another CTA, so when both grids are set up the shared scene
                    // holds two of them.
                    rootScene.addView(this)

                    findViewById<Button>(ViewIds.btnNoPrivRequestAccess).apply {

                        // The listener receives the inflated CTA, inside which it later finds this
                        // same button.
                        setOnClickListener(NoAlbumRequestClickListener(this@inflated, this@ProfileFragment))
                    }
                }

        val loadingView = ListStateManager.createLoadingView(rootScene, this)
        val recyclerState = ListProgressOverlay(rootScene, this)
        // One EmptyStateAdapter fills all three roles that ListStateManager takes, joining the
        // CTA, the loading view and the overlay.
        val emptyStateAdapter = EmptyStateAdapter(cta, loadingView, recyclerState)

        // AdapterItemCountProvider reads the adapter's count on each call and gives 0 when no
        // adapter is set, so the manager always sees the current item count.
        ListStateManager(
            AdapterItemCountProvider(this@setupPhotoList),
            emptyStateAdapter,
            emptyStateAdapter,
            emptyStateAdapter
        ).bind(this.adapter as PhotoAdapter, viewLifecycleOwner, photoDataSource)

        // Access levels 2, 3 and 7 hide the CTA once the user info is there, each time after the
        // empty state has set it. Other values leave it as the empty state sets it.
        userInfo?.let { userInfoData ->
            photoDataSource.observe(viewLifecycleOwner) { userInfoData.value?.getOrNull()?.let { updatePrivateAccessView(it, cta) } }
        }
    }

    /**
     * Returns a handler that resolves the tapped row to a Photo and opens it full size with a
     * shared-element transition. Taps that resolve to no photo are ignored.
     */
    private fun createPhotoClickHandler(
        adapter: PhotoAdapter,
        recyclerView: RecyclerView
    ) : (View, ImageView) -> Unit {

        // The ImageView's transitionName is used both as the navigation argument and as the name
        // in the transition pair, so the transition is matched on that name.
        return { view, imageView ->

            adapter.getPhoto(view, recyclerView)?.let { photo ->

                findNavController()
                    .navigate(
                        UserNavigation.actionToPhoto(
                            photo,
                            imageView.transitionName,
                            false
                        ),
                        ActivityNavigatorExtras(
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                requireActivity(),
                                androidx.core.util.Pair<View, String>(
                                    imageView,
                                    imageView.transitionName
                                )
                            )
                        )
                    )
            }
        }
    }

    /**
     * Gestisce il tap della riga di una foto e la naviga per vedere la versione full size
     */
    private fun attachPhotoClickListener(recyclerView: RecyclerView) {

        // A missing adapter also throws here, since as? on null gives null. This is called for
        // each userInfo with access level 2, so the handler is set again on every such update.
        recyclerView.adapter.let {

            it as? PhotoAdapter
                ?: throw IllegalStateException("l'adapter non è un PhotoListAdapter")

        }.let { photoRecViewAdapter ->

            //Azione da svolgere quando viene tappato l'elemento di una recycler view
            photoRecViewAdapter.setOnPhotoClick(
                createPhotoClickHandler(
                    photoRecViewAdapter,
                    recyclerView
                )
            )
        }
    }

    /**
     * Gestisce il tap sulle foto pubbliche: senza premium mostra la proposta della funzionalità.
     */
    private fun attachPublicPhotoClickListener(recyclerView: RecyclerView) {

        // Applies the same adapter check as attachPhotoClickListener. isPremium() is read once
        // here, so the chosen handler stays until the view is rebuilt.
        recyclerView.adapter.let {

            it as? PhotoAdapter
                ?: throw IllegalStateException("l'adapter non è un PhotoListAdapter")

        }.let { photoRecViewAdapter ->

            val handler: (View, ImageView) -> Unit =
                if (profileViewModel.isPremium()) {
                    createPhotoClickHandler(
                        photoRecViewAdapter,
                        recyclerView
                    )
                } else {
                    { _, _ ->
                        FeatureDialog(requireActivity(), Feature.FULL_SIZE_PICTURES).show()
                    }
                }

            photoRecViewAdapter.setOnPhotoClick(handler)
        }
    }

    /**
     * Aggiorna la cta dell'album fotografico privato rispetto al livello di accesso
     */
    private fun updatePrivateAccessView(info: UserInfo, requestCta: View) {

        // Called from the photo observer in setupPhotoList with the latest userInfo value. No
        // branch makes the CTA visible, so this method can only hide it.
        when (info.privateAccess) {

            2 -> requestCta.visibility = View.GONE

            3 -> requestCta.visibility = View.GONE

            //Nasconde la cta dell'album privato
            7 -> requestCta.visibility = View.GONE
        }
    }

    /**
     * Aggiorna la sezione privata in relazione al livello di accesso dell'utente alla sezione privata
     */
    private fun updatePrivatePhotos(view: ViewGroup, adapter: PhotoAdapter, info: UserInfo) {

        //Rimuove la cta dell'album privato
        view.findViewById<FrameLayout>(ViewIds.privRequestContainer).apply {

            // Clearing first makes each userInfo update replace the previous panel instead of
            // stacking another one. The early return below leaves the container cleared.
            removeAllViews()

        }.let { privRequestContainer ->

            if (info.privatePics.isEmpty() && info.privateAccess != 7) {

                // With no private photos (and no album request pending) the container stays
                // empty, and the adapter keeps its previous photos and transformation.
                return
            }

            // locked is true for every access level except 2, including unknown values. Example:
            // access 1 with three photos inflates the pending layout, adds rounded corners and
            // submits the three photos; access 2 drops the transformation and makes the photos
            // tappable.
            val locked =
                when (info.privateAccess) {

                    // Access level 7 is the only level that reaches this point with no private
                    // photos, because of the early return above.
                    7 -> {

                        View.inflate(
                            requireContext(),
                            R.layout.layout_private_no_album_request_pending,
                            privRequestContainer
                        )

                        true
                    }

                    //Mostra la cta per richiedere l'accesso al fotoalbum privato
                    0 -> {

                        // View.inflate with a root attaches the layout and returns the root.
                        // inflated is therefore privRequestContainer itself, and the button is
                        // found inside it.
                        View.inflate(
                            requireContext(),
                            R.layout.layout_private_album_request_access,
                            privRequestContainer
                        ).let { inflated ->

                            inflated.findViewById<ProgressButton>(ViewIds.btnPrivRequestAccess)
                                .setOnClickListener(
                                    PrivateAccessClickListener(inflated, this@ProfileFragment, info, true, view)
                                )
                        }

                        true
                    }

                    1 -> {

                        View.inflate(
                            requireContext(),
                            R.layout.layout_private_album_request_pending,
                            privRequestContainer
                        )

                        true
                    }

                    3 -> {

                        View.inflate(
                            requireContext(),
                            R.layout.layout_private_album_request_denied,
                            privRequestContainer
                        )

                        true
                    }

                    //Mostra la lista di foto dal photoalbum privato
                    2 -> {

                        val recyclerView =
                            view.findViewById<RecyclerView>(ViewIds.profilePrivPhotosRecView)

                        // Photos become tappable only in this state, because the other access
                        // levels attach no click handler here.
                        attachPhotoClickListener(recyclerView)

                        //Nasconde la cta e mostra le foto sottostanti
                        false
                    }

                    else -> true
                }

            if (locked) {
                //Configura le modifiche per le foto private
                if (adapter.transformation == null) {
                    // An existing transformation is kept, so repeated locked updates reuse the
                    // same RoundedCornersTransformation instead of replacing it each time.
                    adapter.transformation = RoundedCornersTransformation(5)
                }
            } else {
                //Rimuove le modifiche per le foto private
                adapter.transformation = null
            }

            // Aggiorna l'adapter delle foto private
            adapter.submitList(info.privatePics)
        }
    }

    /**
     * Invia la richiesta di album privato quando l'utente non ne possiede uno.
     */
    internal fun sendNoPrivatePicsRequest(button: Button) {

        // The request runs in the view lifecycle scope, so it is cancelled if the view is
        // destroyed before the result arrives.
        viewLifecycleOwner.lifecycleScope
            .launch {

                val result = profileViewModel.requestNoPrivatePics()
                // handle runs on every result before the branches. Any result other than Requested
                // is a failure and gets the error UI.
                handle(result)

                when (result) {

                    is Requested -> {

                        // The button is disabled after a sent request so the request cannot be
                        // sent twice. A failure leaves the button enabled with an error label, and
                        // the snackbar retry calls this method again with the same button.
                        button.setText(R.string.profile_private_pics_request_sent)
                        button.isEnabled = false

                        // reload is called after the success snackbar. Any new userInfo value then
                        // reaches the observers set up in setupPhotoSections.
                        showSnackbar(requireView().findViewById<CoordinatorLayout>(ViewIds.profileRoot),
                            getString(R.string.profile_private_pics_request_sent)
                        )

                        //Ricarica i dati dell'utente
                        profileViewModel.reload()
                    }

                    else -> {

                        button.setText(R.string.profile_private_pics_request_error)

                        showErrorSnackbar(requireView().findViewById<CoordinatorLayout>(ViewIds.profileRoot),
                            getString(R.string.profile_private_pics_request_error),
                            Snackbar.LENGTH_LONG,
                            RetrySnackbarConfigurer(
                                this@ProfileFragment,
                                button = button
                            )
                        )
                    }
                }
            }
    }

    /**
     * Invia la richiesta di accesso all'album privato.
     */
    internal fun sendPrivatePicsRequest(button: ProgressButton) {

        viewLifecycleOwner.lifecycleScope
            .launch {

                //Mostra l'indicatore di caricamento durante il processo di richiesta.
                button.startLoading()
                // The loading state covers only the request, and stopLoading runs after handle for
                // every result, before the branches.
                val result = profileViewModel.requestPrivatePics()
                handle(result)
                //Nasconde l'indicatore di caricamento.
                button.stopLoading()

                // A failed request leaves the private panel as it is; only a Requested result
                // reloads the user data.
                when (result) {

                    is Requested -> {

                        //Mostra lo snackbar di richiesta inviata.
                        showSnackbar(requireView().findViewById<CoordinatorLayout>(ViewIds.profileRoot),
                            getString(R.string.profile_private_pics_request_sent)
                        )
                        //Ricarica i dati dell'utente
                        profileViewModel.reload()
                    }

                    else -> {

                        // PrivatePicsRetrySnackbarConfigurer supplies the retry action, which
                        // dismisses the snackbar and calls this method again with the same button.
                        showErrorSnackbar(requireView().findViewById<CoordinatorLayout>(ViewIds.profileRoot),
                            getString(R.string.profile_private_pics_request_error),
                            Snackbar.LENGTH_LONG,
                            PrivatePicsRetrySnackbarConfigurer(this@ProfileFragment, button)
                        )
                    }
                }
            }
    }
}
